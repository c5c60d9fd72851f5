KCInterface.call('GetVersion').then(function (version) {
    document.getElementById('version').textContent = version;
});
