// Events the app sends to the page ("javascript:AppEventBridge.<name>(...)") are shown in the page.
window.AppEventBridge = new Proxy({}, {
  get: function (target, name) {
    return function () {
      document.getElementById('init').textContent += '\n' + name + ' ' + JSON.stringify([].slice.call(arguments));
    };
  }
});

// AppBridge call as the page makes it: POST JSON to .../AppBridge/<command>.<subcommand>.
function appBridge(command, body, done) {
  var xhr = new XMLHttpRequest();
  xhr.open('POST', 'AppBridge/' + command);
  xhr.setRequestHeader('Content-Type', 'application/json');
  xhr.onload = function () { done(JSON.parse(xhr.responseText)); };
  xhr.send(JSON.stringify(body || {}));
}

appBridge('system.getInit', {}, function (answer) {
  document.getElementById('init').textContent = JSON.stringify(answer, null, 2);
});
