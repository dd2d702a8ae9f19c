// A stand-in for the app's game server (the real one is not rebuilt), used for tests and local runs.
// It speaks the protocol in the project's shared/protocol.md over socket.io, keeps everything in
// memory and is deliberately small: no persistence, no auth, no hardening.
//
// Start: npm install && PORT=3000 npm start   (listens on 127.0.0.1:$PORT, default 3000)

'use strict';

const http = require('http');
const { Server } = require('socket.io');

const PORT = parseInt(process.env.PORT || '3000', 10);
const HOST = '127.0.0.1';

// ---- state -------------------------------------------------------------------------------------

const accounts = new Map(); // userkey -> {id, name}
const accountsById = new Map(); // id -> account
let nextUserId = 1;

// name -> {r: room object sent to clients, cards: [{ownerId, faceUp, x, y, order}],
//          coins: [{coinId, ownerId, amount, x, y}], nextOrder}
const rooms = new Map();

// ---- strings -----------------------------------------------------------------------------------

function int(v) {
  const n = parseInt(v, 10);
  return Number.isNaN(n) ? 0 : n;
}

function parseDeck(str) {
  if (!str) return [];
  return String(str).split(',').map((entry) => {
    const f = entry.split(':');
    return { ownerId: int(f[0]), faceUp: int(f[1]), x: int(f[2]), y: int(f[3]), order: int(f[4]) };
  });
}

function cardString(room) {
  return room.cards.map((c) => [c.ownerId, c.faceUp, c.x, c.y, c.order].join(':')).join(',');
}

function coinString(room) {
  return room.coins.map((m) => [m.coinId, m.ownerId, m.amount, m.x, m.y].join(':')).join(',');
}

function resetDeck(room, str) {
  room.cards = parseDeck(str);
  room.nextOrder = room.cards.reduce((max, c) => Math.max(max, c.order), -1) + 1;
}

// Stores "slot:ownerId:faceUp:x:y" entries (joined by ",") into their slots.
function applyCardActions(room, data) {
  for (const entry of String(data).split(',')) {
    if (!entry) continue;
    const f = entry.split(':');
    const slot = int(f[0]);
    room.cards[slot] = {
      ownerId: int(f[1]), faceUp: int(f[2]), x: int(f[3]), y: int(f[4]), order: room.nextOrder++,
    };
  }
}

function findCoin(room, id) {
  return room.coins.find((m) => m.coinId === id);
}

function removeCoin(room, coin) {
  room.coins = room.coins.filter((m) => m !== coin);
}

// "S,<fromId>,<id>:<amount>:<x>:<y>,..." | "C,<toId>,<fromId>" | "M,<id>,<x>,<y>"
function applyCoinAction(room, data) {
  const parts = String(data).split(',');
  const type = parts[0];
  if (type === 'S') {
    const from = findCoin(room, int(parts[1]));
    for (const piece of parts.slice(2)) {
      const f = piece.split(':');
      const id = int(f[0]);
      const amount = int(f[1]);
      let to = findCoin(room, id);
      if (!to) {
        to = { coinId: id, ownerId: 0, amount: 0, x: int(f[2]), y: int(f[3]) };
        room.coins.push(to);
      }
      to.amount += amount;
      if (from) from.amount -= amount;
    }
    if (from && from.ownerId === 0 && from.amount <= 0) removeCoin(room, from);
  } else if (type === 'C') {
    const to = findCoin(room, int(parts[1]));
    const from = findCoin(room, int(parts[2]));
    if (!to || !from || to === from) return;
    to.amount += from.amount;
    from.amount = 0;
    if (from.ownerId === 0) removeCoin(room, from);
  } else if (type === 'M') {
    const coin = findCoin(room, int(parts[1]));
    if (coin) {
      coin.x = int(parts[2]);
      coin.y = int(parts[3]);
    }
  }
}

// ---- server ------------------------------------------------------------------------------------

const httpServer = http.createServer();
const io = new Server(httpServer);

// Echo the request's i back, as a number when it is numeric (the client reads it with getInt).
function echoI(body) {
  const i = body ? body.i : undefined;
  if (i === undefined || i === null || i === '') return i;
  const n = Number(i);
  return Number.isNaN(n) ? i : n;
}

function reply(socket, name, body, err, res) {
  socket.emit(name + '_ret', { err: err || null, res: err ? null : res, i: echoI(body) });
}

function roomPayload(room) {
  return { r: room.r, c: { c: cardString(room) }, m: { c: coinString(room) } };
}

function pushRoom(room) {
  io.to(room.r.name).emit('getroom_ret', { err: null, res: { r: room.r, m: { c: coinString(room) } } });
}

// Seats the socket's user in the room (a rejoin keeps the seat) and moves the socket there.
function join(socket, room) {
  const userId = socket.data.userId;
  const account = accountsById.get(userId);
  if (!room.r.u.some((p) => p.id === userId)) {
    const seat = room.r.u.length + 1;
    room.r.u.push({
      id: userId,
      nm: account ? account.name : '',
      po: seat,
      st: 0,
      s: room.r.p === -1 ? 0 : room.r.p,
    });
    room.coins.push({ coinId: seat, ownerId: seat, amount: room.r.c, x: 0, y: 0 });
  }
  if (socket.data.room && socket.data.room !== room.r.name) socket.leave(socket.data.room);
  socket.join(room.r.name);
  socket.data.room = room.r.name;
}

io.on('connection', (socket) => {
  // Room actions: find the socket's room or answer with an error.
  function roomAction(name, handler) {
    socket.on(name, (body) => {
      body = body || {};
      const room = socket.data.room && rooms.get(socket.data.room);
      if (!room) return reply(socket, name, body, 'Not in a room');
      handler(room, body);
    });
  }

  socket.on('getaccount', (body) => {
    body = body || {};
    const key = String(body.userkey || '');
    let account = accounts.get(key);
    if (!account) {
      account = { id: nextUserId++, name: '' };
      accounts.set(key, account);
      accountsById.set(account.id, account);
    }
    if (body.username) account.name = String(body.username);
    socket.data.userId = account.id;
    reply(socket, 'getaccount', body, null, { userid: account.id });
  });

  socket.on('createroom', (body) => {
    body = body || {};
    const name = body.name ? String(body.name) : '';
    if (!name) return reply(socket, 'createroom', body, 'Room name missing');
    if (rooms.has(name)) return reply(socket, 'createroom', body, 'Room name already taken');
    if (socket.data.userId === undefined) return reply(socket, 'createroom', body, 'No account');
    const room = {
      r: {
        name,
        c: int(body.coins),
        ch: int(body.chips) ? 1 : 0,
        p: body.points === undefined || body.points === '' ? -1 : int(body.points),
        h: socket.data.userId,
        u: [],
      },
      cards: [],
      coins: [],
      nextOrder: 0,
    };
    resetDeck(room, body.cards);
    rooms.set(name, room);
    join(socket, room);
    reply(socket, 'createroom', body, null, roomPayload(room));
    pushRoom(room);
  });

  socket.on('joinroom', (body) => {
    body = body || {};
    const room = rooms.get(String(body.name || ''));
    if (!room) return reply(socket, 'joinroom', body, 'Room not found');
    if (socket.data.userId === undefined) return reply(socket, 'joinroom', body, 'No account');
    join(socket, room);
    reply(socket, 'joinroom', body, null, roomPayload(room));
    pushRoom(room);
  });

  for (const name of ['cardaction', 'dealcards']) {
    roomAction(name, (room, body) => {
      applyCardActions(room, body.data || '');
      reply(socket, name, body, null, {});
      io.to(room.r.name).emit('carddata', socket.data.userId + '=' + body.data);
    });
  }

  roomAction('coinaction', (room, body) => {
    applyCoinAction(room, body.data || '');
    reply(socket, 'coinaction', body, null, {});
    io.to(room.r.name).emit('coindata', socket.data.userId + '=' + body.data);
  });

  roomAction('newgame', (room, body) => {
    resetDeck(room, body.cards);
    reply(socket, 'newgame', body, null, {});
    io.to(room.r.name).emit('onnewgame', { err: null, res: { cards: cardString(room) } });
  });

  roomAction('setroomuserdet', (room, body) => {
    const changed = (v) => v !== undefined && v !== null && v !== '';
    for (const u of Array.isArray(body.users) ? body.users : []) {
      const player = room.r.u.find((p) => p.id === int(u.userid));
      if (!player) continue;
      if (changed(u.status)) player.st = int(u.status);
      if (changed(u.pos)) player.po = int(u.pos);
      if (changed(u.points)) player.s = int(u.points);
    }
    reply(socket, 'setroomuserdet', body, null, {});
    pushRoom(room);
  });

  socket.on('broadcastdata', (body) => {
    const room = socket.data.room && rooms.get(socket.data.room);
    if (!room || !body) return;
    io.to(room.r.name).emit('ondata', { sender: socket.data.userId, data: body.data });
  });
  // A disconnect keeps the player seated, so nothing to do on 'disconnect'.
});

httpServer.listen(PORT, HOST, () => {
  console.log(`listening on ${HOST}:${PORT}`);
});
