// The page's side of the message channel that the app opens once a page has finished loading.
// Each call is sent as {uid, function, ...} and resolves with the data of its answer. Answers come
// in the order of the calls; later messages with a call's uid (Install and Synchronise progress)
// go to its progress callback. "rejected" fails the call that it answers.
window.KCInterface = (function () {
    var port = null, queued = [], pending = [], calls = {}, count = 0;

    function receive(event) {
        if (event.data === 'rejected') {
            var uid = pending.shift();
            calls[uid].reject(new Error(calls[uid].fn + ' rejected'));
            delete calls[uid];
            return;
        }
        var message = JSON.parse(event.data), call = calls[message.uid];
        if (!call) return;
        if (pending[0] === message.uid) {
            pending.shift();
            call.resolve(message.data);
            if (!call.onProgress) delete calls[message.uid];
        } else if (call.onProgress) {
            call.onProgress(message);
        }
    }

    window.addEventListener('message', function (event) {
        if (event.data !== 'channelinit' || !event.ports || !event.ports.length) return;
        port = event.ports[0];
        port.onmessage = receive;
        queued.splice(0).forEach(function (text) { port.postMessage(text); });
    });

    return {
        call: function (fn, args, onProgress) {
            var uid = 'kc' + (++count);
            var text = JSON.stringify(Object.assign({}, args, {uid: uid, function: fn}));
            return new Promise(function (resolve, reject) {
                calls[uid] = {fn: fn, resolve: resolve, reject: reject, onProgress: onProgress};
                pending.push(uid);
                if (port) port.postMessage(text); else queued.push(text);
            });
        }
    };
})();

// Called by the app for a blob: download: the blob goes to the app base64-encoded.
window.SaveBlobToFile = function (url, filename, mimetype) {
    return fetch(url).then(function (response) { return response.blob(); }).then(function (blob) {
        return new Promise(function (resolve, reject) {
            var reader = new FileReader();
            reader.onload = function () { resolve(reader.result.substring(reader.result.indexOf(',') + 1)); };
            reader.onerror = reject;
            reader.readAsDataURL(blob);
        });
    }).then(function (content) {
        return KCInterface.call('SaveBlobToFile', {filename: filename, mimetype: mimetype, content: content});
    });
};
