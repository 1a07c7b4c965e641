// Script of the manual's pages. The app drives it through javascript: URLs and gets its answers
// through window.androidHandler; opened in a browser on their own, the pages run without it.
var FONT_SIZES = ["small", "medium", "large"];
var currentFontSize = "medium";

function scrollToId(id) {
	var element = document.getElementById(id);
	if (element) {
		element.scrollIntoView();
	}
}

function scrollToPos(y) {
	window.scrollTo(0, parseInt(y, 10));
}

function setFontSize(size) {
	if (size) {
		currentFontSize = size;
		document.body.style.fontSize = size;
	}
}

function increaseFontSize() {
	var i = FONT_SIZES.indexOf(currentFontSize);
	if (i < FONT_SIZES.length - 1) {
		setFontSize(FONT_SIZES[i + 1]);
	}
}

function decreaseFontSize() {
	var i = FONT_SIZES.indexOf(currentFontSize);
	if (i > 0) {
		setFontSize(FONT_SIZES[i - 1]);
	}
}

function androidGetScrollPos(sdk) {
	if (window.androidHandler) {
		window.androidHandler.jsSetScrollPoint(window.pageXOffset, window.pageYOffset);
	}
}

function androidTestBridge(sdk) {
	if (window.androidHandler) {
		window.androidHandler.jsTestBridge();
	}
}

// A tap on a rule or definition link opens "rule:ID@x,y" or "define:ID@x,y", where x,y is the tap.
document.addEventListener("click", function (event) {
	var link = event.target.closest("a[data-rule], a[data-define]");
	if (link) {
		event.preventDefault();
		var kind = link.hasAttribute("data-rule") ? "rule" : "define";
		window.location.href = kind + ":" + link.getAttribute("data-" + kind) + "@" +
			Math.round(event.clientX) + "," + Math.round(event.clientY);
	}
});
