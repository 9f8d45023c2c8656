document.title = "Web app";
