// The two helpers the server's generated pages call (login cookie, message page).
function setCookie(name, value, expires, path) {
	document.cookie = name + "=" + value + (expires ? "; expires=" + expires : "") + (path ? "; path=" + path : "");
}
function SubmitToNewWindow() {
	document.forms[0].submit();
}
