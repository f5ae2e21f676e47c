// Stand-in for the push console: device registration and updates, channel subscriptions, push states, user activity and podcast subscriptions of the push library (com.pelrivo.breakingpush ConsoleManager, podcast workers via Retrofit).
// Usage: node push-console.js <port>   (listens on 127.0.0.1; everything is kept in memory)
//
// POST /apps/<appId>/devices/register     JSON {dk, pk?, as, channels[], <device field / config entry>: value, ...}
//                                          -> {error:0, pk}  (pk: the device's push key, created on first registration)
// POST /apps/<appId>/devices/update       JSON {dk, pk, as, <field>: value|null, ...}       -> {error:0}
// POST /apps/<appId>/channels/subscribe   JSON {dk, pk, as, channels[]}                     -> {error:0, channels[]}
// POST /apps/<appId>/channels/unsubscribe JSON {dk, pk, as, channels[]}                     -> {error:0, channels[]}
// POST /apps/<appId>/push/state           JSON {dk, pk, as, pushId, state, data, ts}        -> {error:0}
// POST /apps/<appId>/activity             JSON {dk, pk, as, event, pushId, duration?, ts}   -> {error:0}
// POST /apps/<appId>/podcast/subscribe    form {dk, podcastId, pk?, as?}                    -> {error:0, podcasts[]}
// POST /apps/<appId>/podcast/unsubscribe  form {dk, podcastId, pk?, as?}                    -> {error:0, podcasts[]}
// GET  /apps/<appId>/state                -> what the console holds for that app
// GET  /state                             -> everything, by app id
// A request without "dk" (or podcast request without "podcastId") answers {error:-1, msg}.
'use strict';
const http = require('http');
const crypto = require('crypto');

const port = parseInt(process.argv[2], 10);
if (!port) {
  console.error('usage: node push-console.js <port>');
  process.exit(2);
}

const apps = {};

function app(appId) {
  if (!apps[appId]) apps[appId] = { secret: null, devices: {}, pushStates: [], activities: [] };
  return apps[appId];
}

function device(a, body) {
  let d = a.devices[body.dk];
  if (!d) {
    d = a.devices[body.dk] = { dk: body.dk, pk: null, fields: {}, channels: [], podcasts: [] };
  }
  if (body.pk && !d.pk) d.pk = body.pk;
  return d;
}

function addAll(list, values) {
  for (const v of values || []) if (!list.includes(v)) list.push(v);
}

function removeAll(list, values) {
  return list.filter(v => !(values || []).includes(v));
}

const handlers = {
  'devices/register': (a, b) => {
    const d = device(a, b);
    if (!d.pk) d.pk = crypto.randomBytes(8).toString('hex');
    const { dk, pk, as, channels, ...fields } = b;
    Object.assign(d.fields, fields);
    d.channels = [];
    addAll(d.channels, channels);
    d.registeredAt = Date.now();
    return { error: 0, pk: d.pk };
  },
  'devices/update': (a, b) => {
    const d = device(a, b);
    const { dk, pk, as, ...fields } = b;
    for (const [k, v] of Object.entries(fields)) {
      if (v === null) delete d.fields[k]; else d.fields[k] = v;
    }
    return { error: 0 };
  },
  'channels/subscribe': (a, b) => {
    const d = device(a, b);
    addAll(d.channels, b.channels);
    return { error: 0, channels: d.channels };
  },
  'channels/unsubscribe': (a, b) => {
    const d = device(a, b);
    d.channels = removeAll(d.channels, b.channels);
    return { error: 0, channels: d.channels };
  },
  'push/state': (a, b) => {
    a.pushStates.push({ dk: b.dk, pk: b.pk, pushId: b.pushId, state: b.state, data: b.data, ts: b.ts });
    return { error: 0 };
  },
  'activity': (a, b) => {
    a.activities.push({ dk: b.dk, pk: b.pk, event: b.event, pushId: b.pushId, duration: b.duration, ts: b.ts });
    return { error: 0 };
  },
  'podcast/subscribe': (a, b) => {
    if (!b.podcastId) return { error: -1, msg: 'podcastId missing' };
    const d = device(a, b);
    addAll(d.podcasts, [b.podcastId]);
    return { error: 0, podcasts: d.podcasts };
  },
  'podcast/unsubscribe': (a, b) => {
    if (!b.podcastId) return { error: -1, msg: 'podcastId missing' };
    const d = device(a, b);
    d.podcasts = removeAll(d.podcasts, [b.podcastId]);
    return { error: 0, podcasts: d.podcasts };
  },
};

function parseBody(req, text) {
  if (!text) return {};
  if ((req.headers['content-type'] || '').startsWith('application/x-www-form-urlencoded')) {
    return Object.fromEntries(new URLSearchParams(text));
  }
  return JSON.parse(text);
}

function send(res, status, obj) {
  const text = JSON.stringify(obj);
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': Buffer.byteLength(text) });
  res.end(text);
}

const server = http.createServer((req, res) => {
  const path = new URL(req.url, 'http://127.0.0.1').pathname;
  let text = '';
  req.setEncoding('utf8');
  req.on('data', chunk => { text += chunk; });
  req.on('end', () => {
    if (req.method === 'GET' && path === '/state') return send(res, 200, apps);
    const m = path.match(/^\/apps\/([^/]+)\/(.+)$/);
    if (!m) return send(res, 404, { error: -1, msg: 'not found' });
    const appId = decodeURIComponent(m[1]);
    const action = m[2];
    if (req.method === 'GET' && action === 'state') return send(res, 200, app(appId));
    const handler = handlers[action];
    if (req.method !== 'POST' || !handler) return send(res, 404, { error: -1, msg: 'not found' });
    let body;
    try {
      body = parseBody(req, text);
    } catch (e) {
      return send(res, 400, { error: -1, msg: 'bad body: ' + e.message });
    }
    if (!body.dk) return send(res, 200, { error: -1, msg: 'dk missing' });
    const a = app(appId);
    if (body.as) a.secret = body.as;
    const answer = handler(a, body);
    console.log(`${req.method} ${path} ${JSON.stringify(body)} -> ${JSON.stringify(answer)}`);
    send(res, 200, answer);
  });
});

server.listen(port, '127.0.0.1', () => console.log(`push console on http://127.0.0.1:${port}/`));
