// Shared by the pages: the callbacks the app calls on whichever page is showing.
var resolver = {};

function $(id) {
	return document.getElementById(id);
}

function go(open) {
	Android.showLoader();
	Android[open]();
}

function setResolverVariables(cs, rs, ms, ttl) {
	resolver = { cs: cs, rs: rs, ms: ms, ttl: ttl };
	if (window.onResolved) onResolved();
}

function getDownloadStatus(status) {
	if ($('progress')) $('progress').textContent += status == 'true' ? ' .' : ' x';
}

function closePopup(html) {
	if (!$('download')) return;
	$('download').innerHTML = html + '<button onclick="this.parentNode.style.display=\'none\'">Close</button>';
	Android.setPageId('WALLERY');
}

function showDesktopDiv(path) {
	closePopup('<p>Your wallpaper is set: ' + path + '</p><button onclick="Android.showDeskTop()">Show desktop</button> ');
}

function hideWallPaperDownloadDiv() {
	closePopup('<p>Sorry, your wallpapers could not be set.</p>');
}

function getVariable(value) {
	if (window.onVariable) onVariable(value);
}
