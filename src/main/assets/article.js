// The script of the article pages (file:///android_asset/article.js, named by the detail templates
// and the ParentingFormatting preamble). The detail screen asks it for the text size through
// alert() (ContentItemDetailActivity.onJsAlert): lastFontSize(), larger(), smaller(), isMin(),
// isMax(); the size it keeps comes back into the page as @font_size@.
var MIN_FONT_SIZE = 12;
var MAX_FONT_SIZE = 32;
var FONT_STEP = 2;

function lastFontSize() {
	return parseInt(window.getComputedStyle(document.body).fontSize, 10);
}

function setFontSize(size) {
	document.body.style.fontSize = size + "px";
	return size;
}

function larger() {
	return setFontSize(Math.min(lastFontSize() + FONT_STEP, MAX_FONT_SIZE));
}

function smaller() {
	return setFontSize(Math.max(lastFontSize() - FONT_STEP, MIN_FONT_SIZE));
}

function isMin() {
	return lastFontSize() <= MIN_FONT_SIZE;
}

function isMax() {
	return lastFontSize() >= MAX_FONT_SIZE;
}
