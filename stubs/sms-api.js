// Stand-in for the SMS API server that the gateway polls and reports to: plain Node, no packages.
// It holds the records of the JSON file given and does the real work of the app's two calls:
//   GET /sms?...    bracketed keys nest; equality, $ne, $gte, $not, $regex with $options,
//                   $select, $sort and $limit; answers {total, limit, skip, data}
//   PATCH /sms/:id  a JSON body: plain fields are set, $inc adds, $push appends
// Run: node stubs/sms-api.js stubs/sms-requests.json
// PORT (3030) and SMS_API_TOKEN (the placeholder of strings.xml) change the port and the token.
'use strict';
const http = require('http');
const fs = require('fs');

const records = JSON.parse(fs.readFileSync(process.argv[2], 'utf8'));
const token = process.env.SMS_API_TOKEN || 'change-me';
const port = Number(process.env.PORT || 3030);

// As a typed schema casts query values; a $regex and its $options stay strings.
function cast(key, value) {
  if (key === '$regex' || key === '$options') return value;
  if (value === 'true' || value === 'false') return value === 'true';
  return /^-?\d+(\.\d+)?$/.test(value) ? Number(value) : value;
}

function parseQuery(search) {
  const query = {};
  for (const [key, value] of new URLSearchParams(search)) {
    if (!key) continue;
    const path = key.replace(/\]/g, '').split('[');
    const last = path.pop();
    let node = query;
    for (const part of path) node = node[part] = node[part] || {};
    node[last] = cast(last, value);
  }
  return query;
}

function matches(value, condition) {
  if (condition === null || typeof condition !== 'object') return value === condition;
  return Object.entries(condition).every(([operator, operand]) => {
    switch (operator) {
      case '$ne': return value !== operand;
      case '$gte': return value >= operand;
      case '$not': return !matches(value, operand);
      case '$options': return true;
      case '$regex':
        // Flags i, m and s apply; other characters are ignored.
        return typeof value === 'string'
          && new RegExp(operand, String(condition.$options || '').replace(/[^ims]/g, '')).test(value);
      default: throw new Error(`Invalid query operator ${operator}`);
    }
  });
}

function find(query) {
  const { $select, $sort, $limit, ...filter } = query;
  let data = records.filter((record) =>
    Object.entries(filter).every(([field, condition]) => matches(record[field], condition)));
  const total = data.length;
  data.sort((a, b) => {
    for (const [field, order] of Object.entries($sort || {})) {
      if (a[field] < b[field]) return -order;
      if (a[field] > b[field]) return order;
    }
    return 0;
  });
  if ($limit !== undefined) data = data.slice(0, $limit);
  if ($select) {
    data = data.map((record) => Object.fromEntries(
      Object.entries(record).filter(([field]) => field === '_id' || field in $select)));
  }
  return { total, limit: $limit === undefined ? total : $limit, skip: 0, data };
}

function patch(record, body) {
  for (const [key, value] of Object.entries(body)) {
    if (key === '$inc') {
      for (const [field, amount] of Object.entries(value)) record[field] = (record[field] || 0) + amount;
    } else if (key === '$push') {
      for (const [field, item] of Object.entries(value)) (record[field] = record[field] || []).push(item);
    } else {
      record[key] = value;
    }
  }
  return record;
}

function handle(method, url, authorization, body) {
  if (authorization !== token) return [401, { name: 'NotAuthenticated', message: 'Invalid token' }];
  try {
    if (method === 'GET' && url.pathname === '/sms') return [200, find(parseQuery(url.search))];
    if (method === 'PATCH' && url.pathname.startsWith('/sms/')) {
      const id = decodeURIComponent(url.pathname.slice('/sms/'.length));
      const record = records.find((r) => r._id === id);
      if (!record) return [404, { name: 'NotFound', message: `No record found for id '${id}'` }];
      return [200, patch(record, JSON.parse(body))];
    }
    return [404, { name: 'NotFound', message: `Page not found: ${method} ${url.pathname}` }];
  } catch (e) {
    return [400, { name: 'BadRequest', message: e.message }];
  }
}

http.createServer((req, res) => {
  let body = '';
  req.on('data', (chunk) => { body += chunk; });
  req.on('end', () => {
    const [status, answer] = handle(req.method, new URL(req.url, 'http://localhost'), req.headers.authorization, body);
    console.log(`${req.method} ${decodeURIComponent(req.url)} (Authorization: ${req.headers.authorization}) ${body}`);
    console.log(`  ${status} ${JSON.stringify(answer)}`);
    res.writeHead(status, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify(answer));
  });
}).listen(port, 'localhost', () => console.log(`SMS API stand-in on http://localhost:${port}/sms`));
