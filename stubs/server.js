// Stand-in for the app's servers, which can't be had here, both over HTTPS on 127.0.0.1:
// - port 8333: the event server (socket.io), which pushes one user's "message" and "alerte"
//   events to the other connected users;
// - port 443: the photo server, GET /pseudo/<size>/<to>/<pseudo>.jpg answers stubs/photos/<to>/<pseudo>.jpg.
// Usage: node server.js KEY.pem CERT.pem (stubs/run starts it).
const fs = require('fs');
const https = require('https');
const path = require('path');

const tls = { key: fs.readFileSync(process.argv[2]), cert: fs.readFileSync(process.argv[3]) };

const events = https.createServer(tls);
const io = require('socket.io')(events);
io.use((socket, next) => {
  if (socket.handshake.query.id_session) return next();
  next(new Error('id_session missing'));
});
io.on('connection', (socket) => {
  for (const name of ['message', 'alerte']) {
    socket.on(name, (data) => socket.broadcast.emit(name, data));
  }
});
events.listen(8333, '127.0.0.1');

https.createServer(tls, (req, res) => {
  const match = /^\/pseudo\/[^/]+\/([\w-]+)\/([\w-]+)\.jpg$/.exec(req.url);
  if (!match) {
    res.writeHead(404);
    return res.end();
  }
  fs.readFile(path.join(__dirname, 'photos', match[1], match[2] + '.jpg'), (err, data) => {
    if (err) {
      res.writeHead(404);
      return res.end();
    }
    res.writeHead(200, { 'Content-Type': 'image/jpeg' });
    res.end(data);
  });
}).listen(443, '127.0.0.1');
