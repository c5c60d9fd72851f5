// A POST to the app's local web services goes through the bridge's AndroidPost, as the WebView's
// interception sees no request body. Gives back the status, the headers and the decoded body.
window.kleeXhrRequest = function (url, headers, body) {
    return KCInterface.call('AndroidPost', {url: url, headers: JSON.stringify(headers || {}), body: body || ''})
        .then(function (response) {
            var bytes = Uint8Array.from(atob(response.body), function (c) { return c.charCodeAt(0); });
            return {status: response.status, headers: response.headers || {}, body: new TextDecoder().decode(bytes)};
        });
};
