(function () {
    if (window.__callalinForm) {
        return;
    }
    window.__callalinForm = true;
    // Remembers what the user types into the page's forms (passwords aside) in the app's storage.
    document.addEventListener('change', function (e) {
        var field = e.target;
        if (!field || !field.name || field.type === 'password') {
            return;
        }
        prompt('invoke', 'callalin://approot.storage/set?key=' + encodeURIComponent(location.host + '/' + field.name)
            + '&value=' + encodeURIComponent(field.value));
    }, true);
})();
