document.body.style.background = "#ffd54f";
