// The page's bridge script, run with a stand-in host object that records posts and delivers messages.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const vm = require('node:vm');

const source = fs.readFileSync(path.join(__dirname, '../../main/assets/qrkey/bridge.js'), 'utf8')
  .replace('__QRKEY_VERSION__', '3.2.2');

function load(readyState) {
  const posts = [];
  const host = { postMessage: (s) => posts.push(JSON.parse(s)) };
  const loadHandlers = [];
  const window = {
    __qrkeyNativeHost: host,
    addEventListener: (type, fn) => { if (type === 'load') loadHandlers.push(fn); },
  };
  window.window = window;
  vm.runInNewContext(source, { window, document: { readyState }, Promise, JSON });
  const deliver = (msg) => host.onmessage({ data: JSON.stringify(msg) });
  return { posts, window, deliver, fireLoad: () => loadHandlers.forEach((fn) => fn()) };
}

test('posts hello at once and loaded when the page has loaded', () => {
  const b = load('loading');
  assert.deepStrictEqual(b.posts, [{ k: 'hello' }]);
  b.fireLoad();
  assert.deepStrictEqual(b.posts, [{ k: 'hello' }, { k: 'loaded' }]);
});

test('a send reaches the host as NativeBridge parses it', () => {
  const b = load('complete');
  b.window.qrkeyNative.send('printContent', { printerType: 'network' });
  b.window.qrkeyNative.openExternal('https://example.org/x');
  assert.deepStrictEqual(b.posts.slice(2), [
    { k: 'send', channel: 'printContent', arg: { printerType: 'network' } },
    { k: 'open-external', url: 'https://example.org/x' },
  ]);
});

test('an event reaches the listeners of its channel only', () => {
  const b = load('complete');
  const got = [];
  b.window.qrkeyNative.on('machineuid-reply', (arg) => got.push(['uid', arg]));
  b.window.qrkeyNative.on('printContentResponse', (arg) => got.push(['print', arg]));
  b.deliver({ k: 'event', channel: 'machineuid-reply', arg: 'abc' });
  assert.deepStrictEqual(got, [['uid', 'abc']]);
});

test('a status request settles with its own reply, and a failed one rejects', async () => {
  const b = load('complete');
  const first = b.window.qrkeyNative.status();
  const second = b.window.qrkeyNative.activate('battery');
  const [r1, r2] = b.posts.slice(2);
  assert.strictEqual(r1.k, 'status');
  assert.notStrictEqual(r1.rid, r2.rid);
  b.deliver({ k: 'reply', rid: r2.rid, ok: false, error: 'nope' });
  b.deliver({ k: 'reply', rid: r1.rid, ok: true, data: { app: { version: '3.2.2' } } });
  assert.deepStrictEqual(await first, { app: { version: '3.2.2' } });
  await assert.rejects(second, /nope/);
});

test('the fcm offer reaches the page', () => {
  const b = load('complete');
  const got = [];
  b.window.qrkeyNative.onFcmToken((token, user) => got.push([token, user]));
  b.deliver({ k: 'fcm', token: 't1', user: 'u1' });
  b.window.qrkeyNative.fcmRegistered('u1', 't1');
  assert.deepStrictEqual(got, [['t1', 'u1']]);
  assert.deepStrictEqual(b.posts.at(-1), { k: 'fcm-registered', user: 'u1', token: 't1' });
});
