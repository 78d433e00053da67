// The page's side of the native bridge (NativeBridge.kt). Injected at document start into pages of
// the bridge origins; talks to the app over the host object __qrkeyNativeHost.
(function () {
  'use strict';
  var host = window.__qrkeyNativeHost;
  if (!host || window.qrkeyNative) return;

  var listeners = {};
  var pending = {};
  var fcmHandlers = [];
  var nextRid = 1;

  function post(msg) { host.postMessage(JSON.stringify(msg)); }

  host.onmessage = function (event) {
    var msg;
    try { msg = JSON.parse(event.data); } catch (e) { return; }
    if (msg.k === 'event') {
      (listeners[msg.channel] || []).slice().forEach(function (fn) { fn(msg.arg); });
    } else if (msg.k === 'reply') {
      var p = pending[msg.rid];
      if (!p) return;
      delete pending[msg.rid];
      if (msg.ok) p.resolve(msg.data); else p.reject(new Error(msg.error));
    } else if (msg.k === 'fcm') {
      fcmHandlers.forEach(function (fn) { fn(msg.token, msg.user); });
    }
  };

  function request(msg) {
    var rid = 'r' + (nextRid++);
    msg.rid = rid;
    return new Promise(function (resolve, reject) {
      pending[rid] = { resolve: resolve, reject: reject };
      post(msg);
    });
  }

  window.qrkeyNative = {
    version: '__QRKEY_VERSION__',
    send: function (channel, arg) { post({ k: 'send', channel: channel, arg: arg === undefined ? null : arg }); },
    on: function (channel, fn) { (listeners[channel] = listeners[channel] || []).push(fn); },
    off: function (channel, fn) {
      listeners[channel] = (listeners[channel] || []).filter(function (f) { return f !== fn; });
    },
    status: function () { return request({ k: 'status' }); },
    activate: function (feature) { return request({ k: 'activate', feature: feature }); },
    openSetup: function () { post({ k: 'open-setup' }); },
    openStatus: function () { post({ k: 'open-status' }); },
    openPrinters: function () { post({ k: 'open-printers' }); },
    openSettings: function () { post({ k: 'open-settings' }); },
    openExternal: function (url) { post({ k: 'open-external', url: url }); },
    fcmCheck: function (user) { post({ k: 'fcm-check', user: user }); },
    fcmRegistered: function (user, token) { post({ k: 'fcm-registered', user: user, token: token }); },
    onFcmToken: function (fn) { fcmHandlers.push(fn); }
  };

  post({ k: 'hello' });
  if (document.readyState === 'complete') post({ k: 'loaded' });
  else window.addEventListener('load', function () { post({ k: 'loaded' }); });
})();
