// Seeds the sync server stand-in with the web app under seed/ (usage: node seed.js <server-url>).
// Data db: one document per html/css/js file, id = URL path with '/' -> '|' (Utils.getDocIdFromAssetsUrl),
// content in "data", plus the "baseCfg" document and the documents of data.json (read by data.*). Images db:
// one document per image, the file as attachment named as its last path segment. Podcasts db: the episode
// lists of the podcast interface.
const fs = require('fs');
const path = require('path');

const server = process.argv[2];
const seed = path.join(__dirname, 'seed');
const appRoot = '/cloudant_store/SampleApp';
const DATA_DB = 'webapp_data', IMAGES_DB = 'webapp_images', PODCASTS_DB = 'webapp_podcasts';
const types = { '.png': 'image/png', '.jpg': 'image/jpeg', '.gif': 'image/gif', '.svg': 'image/svg+xml', '.webp': 'image/webp' };

const docId = (urlPath) => urlPath.replace(/\//g, '|');
const fill = (text) => text.replace(/\{\{server\}\}/g, server)
    .replace(/\{\{logo\}\}/g, encodeURIComponent(docId(appRoot + '/img/logo.png')));

async function put(url, body) {
  const res = await fetch(url, { method: 'PUT', headers: { 'Content-Type': 'application/json' },
    body: body === undefined ? undefined : JSON.stringify(body) });
  if (!res.ok && res.status !== 412) throw new Error(`PUT ${url}: ${res.status} ${await res.text()}`);
}

function files(dir) {
  return fs.readdirSync(dir, { withFileTypes: true }).flatMap((e) =>
    e.isDirectory() ? files(path.join(dir, e.name)) : [path.join(dir, e.name)]);
}

(async () => {
  for (const db of [DATA_DB, IMAGES_DB, PODCASTS_DB]) await put(`${server}/${db}`);

  for (const file of files(path.join(seed, 'SampleApp'))) {
    const urlPath = appRoot + '/' + path.relative(path.join(seed, 'SampleApp'), file).split(path.sep).join('/');
    const id = encodeURIComponent(docId(urlPath));
    const ext = path.extname(file);
    if (types[ext]) {
      await put(`${server}/${IMAGES_DB}/${id}`, { typ: 'image', _attachments: {
        [path.basename(file)]: { content_type: types[ext], data: fs.readFileSync(file).toString('base64') } } });
    } else {
      await put(`${server}/${DATA_DB}/${id}`, { typ: 'file', data: fs.readFileSync(file, 'utf8') });
    }
  }
  await put(`${server}/${DATA_DB}/baseCfg`, JSON.parse(fill(fs.readFileSync(path.join(seed, 'baseCfg.json'), 'utf8'))));
  for (const doc of JSON.parse(fs.readFileSync(path.join(seed, 'data.json'), 'utf8'))) {
    await put(`${server}/${DATA_DB}/${encodeURIComponent(doc._id)}`, doc);
  }

  for (const doc of JSON.parse(fill(fs.readFileSync(path.join(seed, 'podcasts.json'), 'utf8')))) {
    await put(`${server}/${PODCASTS_DB}/${encodeURIComponent(doc._id)}`, doc);
  }
})().catch((e) => { console.error(e.message); process.exit(1); });
