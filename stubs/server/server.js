// Stub server standing in for the app's back-end and the AMap web service, on 127.0.0.1.
// Usage: node server.js PORT DATA_DIR
// - certification logs (multipart: item, item7, file x3) and peer logs (form: item) are kept in
//   memory, numbered (pclNo, pplNo), their files under DATA_DIR/files/<pclNo>/, served back at
//   /files/<pclNo>/<name>; a record whose pclPeoId is no 18-character ID number is refused; an update (form: item with pclNo) changes the kept record;
// - the cloud face compare (an upload with item19) is a plain rule: success when the id-card and
//   face pictures were both uploaded and both are JPEG files (they start with FF D8);
// - system parameters come from sysparams.json beside this file;
// - sendHttpToServer's uploads (form item at /, multipart at /content/actionContentItemInsert) are kept;
// - AMap: coordinate conversion from WGS-84 to GCJ-02 is computed; reverse geocoding answers
//   with the coordinates it is given as the address.
// Answers are {"re":1,...}, errors {"re":0,"cs":reason}, as the app reads them.
const http = require('http');
const fs = require('fs');
const path = require('path');

const port = Number(process.argv[2] || 8765);
const dataDir = process.argv[3] || path.join(__dirname, 'data');
const certLogs = new Map();
const peerLogs = new Map();
const contents = [];

function parseForm(body) {
  return Object.fromEntries(new URLSearchParams(body.toString('utf8')));
}

// multipart/form-data: [{name, filename, data}]
function parseMultipart(body, contentType) {
  const boundary = Buffer.from('--' + /boundary=([^;]+)/.exec(contentType)[1]);
  const parts = [];
  let start = body.indexOf(boundary);
  while (start >= 0) {
    const next = body.indexOf(boundary, start + boundary.length);
    if (next < 0) break;
    const part = body.subarray(start + boundary.length + 2, next - 2);
    const headEnd = part.indexOf('\r\n\r\n');
    const head = part.subarray(0, headEnd).toString('utf8');
    const name = /name="([^"]*)"/.exec(head);
    const filename = /filename="([^"]*)"/.exec(head);
    parts.push({ name: name && name[1], filename: filename && filename[1], data: part.subarray(headEnd + 4) });
    start = next;
  }
  return parts;
}

function parseItem(text) {
  const item = JSON.parse(text);
  if (item === null || typeof item !== 'object' || Array.isArray(item)) throw new Error('item is not a JSON object');
  return item;
}

function isJpeg(part) {
  return !!part && part.data.length > 2 && part.data[0] === 0xff && part.data[1] === 0xd8;
}

function insertCertLog(req, body) {
  const parts = parseMultipart(body, req.headers['content-type'] || '');
  const field = (n) => parts.find((p) => p.name === n && p.filename === null);
  if (!field('item')) throw new Error('item is missing');
  const record = parseItem(field('item').data.toString('utf8'));
  if (!/^[0-9]{17}[0-9X]$/.test(record.pclPeoId)) throw new Error('pclPeoId is no ID number');
  const files = parts.filter((p) => p.filename !== null);
  const pclNo = certLogs.size + 1;
  const dir = path.join(dataDir, 'files', String(pclNo));
  fs.mkdirSync(dir, { recursive: true });
  record.pclNo = pclNo;
  record.files = files.map((f) => {
    fs.writeFileSync(path.join(dir, path.basename(f.filename)), f.data);
    return '/files/' + pclNo + '/' + path.basename(f.filename);
  });
  certLogs.set(pclNo, record);
  const obj = { pclNo };
  if (field('item19')) {
    obj.success = isJpeg(files.find((f) => /_idCard_/.test(f.filename))) && isJpeg(files.find((f) => /_image_/.test(f.filename)));
  }
  return { re: 1, obj };
}

// WGS-84 to GCJ-02 (the published offset formula, Krasovsky ellipsoid).
function wgsToGcj(lng, lat) {
  const a = 6378245.0, ee = 0.00669342162296594323, PI = Math.PI;
  const tLat = (x, y) => -100 + 2 * x + 3 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
    + (20 * Math.sin(6 * x * PI) + 20 * Math.sin(2 * x * PI)) * 2 / 3
    + (20 * Math.sin(y * PI) + 40 * Math.sin(y / 3 * PI)) * 2 / 3
    + (160 * Math.sin(y / 12 * PI) + 320 * Math.sin(y * PI / 30)) * 2 / 3;
  const tLng = (x, y) => 300 + x + 2 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
    + (20 * Math.sin(6 * x * PI) + 20 * Math.sin(2 * x * PI)) * 2 / 3
    + (20 * Math.sin(x * PI) + 40 * Math.sin(x / 3 * PI)) * 2 / 3
    + (150 * Math.sin(x / 12 * PI) + 300 * Math.sin(x / 30 * PI)) * 2 / 3;
  if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271) return [lng, lat];
  let dLat = tLat(lng - 105, lat - 35), dLng = tLng(lng - 105, lat - 35);
  const radLat = lat / 180 * PI;
  let magic = Math.sin(radLat);
  magic = 1 - ee * magic * magic;
  const sqrtMagic = Math.sqrt(magic);
  dLat = (dLat * 180) / ((a * (1 - ee)) / (magic * sqrtMagic) * PI);
  dLng = (dLng * 180) / (a / sqrtMagic * Math.cos(radLat) * PI);
  return [lng + dLng, lat + dLat];
}

function convert(query) {
  const locations = query.get('locations');
  const points = (locations || '').split(/[|;]/).map((p) => p.split(',').map(Number));
  if (!locations || points.some((p) => p.length !== 2 || p.some(isNaN))) {
    return { status: '0', info: 'INVALID_PARAMS', infocode: '20000' };
  }
  const coordsys = query.get('coordsys') || 'autonavi';
  const out = points.map(([lng, lat]) => (coordsys === 'gps' ? wgsToGcj(lng, lat) : [lng, lat]));
  return { status: '1', info: 'ok', infocode: '10000', locations: out.map((p) => p.map((v) => v.toFixed(6)).join(',')).join(';') };
}

function regeo(query) {
  const location = query.get('location');
  if (!location) return { status: '0', info: 'INVALID_PARAMS', infocode: '20000' };
  return { status: '1', info: 'OK', infocode: '10000', regeocode: { formatted_address: location } };
}

function handle(req, body, url) {
  const route = req.method + ' ' + url.pathname;
  if (route === 'GET /sysParam/actionSysParamList') {
    return { re: 1, rows: JSON.parse(fs.readFileSync(path.join(__dirname, 'sysparams.json'), 'utf8')) };
  }
  if (route === 'POST /peoCertLog/actionPeoCertLogInsert') return insertCertLog(req, body);
  if (route === 'POST /peoCertLog/actionPeoCertLogUpdate') {
    const change = parseItem(parseForm(body).item);
    const record = certLogs.get(Number(change.pclNo));
    if (!record) return { re: 0, cs: 'no certification log ' + change.pclNo };
    Object.assign(record, change, { pclNo: record.pclNo, files: record.files });
    return { re: 1, obj: record };
  }
  if (route === 'POST /peoPeeLog/actionPeoPeeLogInsert') {
    const record = parseItem(parseForm(body).item);
    record.pplNo = peerLogs.size + 1;
    peerLogs.set(record.pplNo, record);
    return { re: 1, obj: { pplNo: record.pplNo } };
  }
  if (route === 'POST /') {
    contents.push({ item: parseItem(parseForm(body).item) });
    return { re: 1, obj: { conNo: contents.length } };
  }
  if (route === 'POST /content/actionContentItemInsert') {
    const parts = parseMultipart(body, req.headers['content-type'] || '');
    const item = parts.find((p) => p.name === 'item');
    const file = parts.find((p) => p.filename !== null);
    if (!item || !file) return { re: 0, cs: 'item and file are needed' };
    contents.push({ item: parseItem(item.data.toString('utf8')), file: file.filename, size: file.data.length });
    return { re: 1, obj: { conNo: contents.length } };
  }
  if (route === 'GET /v3/assistant/coordinate/convert') return convert(url.searchParams);
  if (route === 'GET /v3/geocode/regeo') return regeo(url.searchParams);
  return null;
}

http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    const url = new URL(req.url, 'http://127.0.0.1');
    const file = /^\/files\/(\d+)\/([^/]+)$/.exec(url.pathname);
    if (req.method === 'GET' && file) {
      const p = path.join(dataDir, 'files', file[1], path.basename(decodeURIComponent(file[2])));
      if (!fs.existsSync(p)) { res.writeHead(404); res.end(); return; }
      res.writeHead(200, { 'Content-Type': 'application/octet-stream' });
      res.end(fs.readFileSync(p));
      return;
    }
    let answer;
    try {
      answer = handle(req, Buffer.concat(chunks), url);
    } catch (e) {
      answer = { re: 0, cs: e.message };
    }
    res.writeHead(answer ? 200 : 404, { 'Content-Type': 'application/json; charset=utf-8' });
    res.end(JSON.stringify(answer || { re: 0, cs: 'no such action ' + url.pathname }));
  });
}).listen(port, '127.0.0.1', () => console.log('stub server on 127.0.0.1:' + port));
