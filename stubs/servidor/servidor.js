// Stand-in, for tests, for the site (https://sitio.example, https://descargas.example), the chat API
// and the voice/radio server that Viper talks to. It does the real work: it issues and checks JWTs,
// relays call signals, keeps the push-to-talk floor, relays radio, and stores messages, devices,
// crash reports, shoulder taps and positions, with users, session cookies and channels read from
// datos.json. The stored state is shown read-only under GET /test/... for the tests.
// Start: node stubs/servidor/servidor.js  (env PUERTO, PUERTO_TLS, DESCARGAS)
'use strict';
const http = require('http'), https = require('https'), fs = require('fs'), path = require('path');
const crypto = require('crypto'), zlib = require('zlib');
const { Server } = require('socket.io');

const DIR = __dirname;
const datos = JSON.parse(fs.readFileSync(path.join(DIR, 'datos.json'), 'utf8'));
const PUERTO = Number(process.env.PUERTO || 8089), PUERTO_TLS = Number(process.env.PUERTO_TLS || 443);
const DESCARGAS = path.resolve(process.env.DESCARGAS || path.join(DIR, 'descargas'));
fs.mkdirSync(DESCARGAS, { recursive: true });
const API = `http://localhost:${PUERTO}`;

const usuarios = new Map(datos.usuarios.map((u) => [u.id, u]));
const perfil = (u) => ({ id: u.id, name: u.name, lastname: u.lastname, username: u.username });
const conFoto = (u) => ({ ...perfil(u), avatar: u.foto ? `${API}/avatar/${u.id}.png` : null });

// Lo guardado (se ve con GET /test/...).
const mensajes = [], dispositivos = [], fallos = [], posiciones = [], toques = [];
const conversaciones = new Map();              // "7-8" -> {id, usuarios}
const compartir = new Map(), modos = new Map(); // id de usuario -> on / modo de ubicación
const llamadas = new Map();                     // sesión de voz -> {sesion, de, a, contestada, piso}

// ── Pases (JWT HS256, carga {id, exp}) ──
const b64 = (x) => Buffer.from(JSON.stringify(x)).toString('base64url');
const firma = (s) => crypto.createHmac('sha256', datos.secreto).update(s).digest('base64url');
function emitirPase(id) {
  const c = b64({ alg: 'HS256', typ: 'JWT' }) + '.' + b64({ id, exp: Math.floor(Date.now() / 1000) + datos.vidaPase });
  return c + '.' + firma(c);
}
function leerPase(t) {
  const p = String(t || '').split('.');
  if (p.length !== 3) return null;
  const f = Buffer.from(firma(p[0] + '.' + p[1])), g = Buffer.from(p[2]);
  if (f.length !== g.length || !crypto.timingSafeEqual(f, g)) return null;
  let c;
  try { c = JSON.parse(Buffer.from(p[1], 'base64url').toString('utf8')); } catch { return null; }
  return (c && c.exp > Date.now() / 1000 && usuarios.get(c.id)) || null;
}

// ── Sesión del sitio (cookie EXCLIVIA_SID) y su testigo csrf ──
function galleta(req, nombre) {
  const par = (req.headers.cookie || '').split(';').map((s) => s.trim()).find((s) => s.startsWith(nombre + '='));
  return par ? par.slice(nombre.length + 1) : '';
}
const porSid = (sid) => (sid && datos.usuarios.find((u) => u.sid === sid)) || null;
const csrfDe = (sid) => crypto.createHmac('sha256', datos.secreto).update('csrf:' + sid).digest('hex');

// ── Ayudantes ──
function enviar(res, codigo, cuerpo, cab = {}) {
  const esJson = !Buffer.isBuffer(cuerpo) && typeof cuerpo === 'object';
  const buf = Buffer.isBuffer(cuerpo) ? cuerpo : Buffer.from(esJson ? JSON.stringify(cuerpo) : String(cuerpo));
  res.writeHead(codigo, {
    'Content-Type': esJson ? 'application/json; charset=utf-8' : 'text/plain; charset=utf-8',
    'Content-Length': buf.length, ...cab,
  });
  res.end(buf);
}
const leer = (req) => new Promise((ok, mal) => {
  const trozos = []; let n = 0;
  req.on('data', (c) => { n += c.length; if (n > 2e6) { mal(new Error('cuerpo grande')); req.destroy(); } else trozos.push(c); });
  req.on('end', () => ok(Buffer.concat(trozos).toString('utf8')));
  req.on('error', mal);
});
function json(s) { try { const v = JSON.parse(s); return v && typeof v === 'object' ? v : null; } catch { return null; } }

/** Ventana deslizante: 0 si pasa, o los ms que faltan para que vuelva a pasar. */
const cuentas = new Map();
function limite(clave, n, ms) {
  const ahora = Date.now(), l = (cuentas.get(clave) || []).filter((t) => ahora - t < ms);
  cuentas.set(clave, l);
  if (l.length >= n) return l[0] + ms - ahora;
  l.push(ahora);
  return 0;
}

const TIPOS = { js: 'text/javascript; charset=utf-8', css: 'text/css; charset=utf-8', png: 'image/png',
  svg: 'image/svg+xml', woff2: 'font/woff2', apk: 'application/vnd.android.package-archive' };
function archivo(res, carpeta, nombre, cab) {
  const f = path.join(carpeta, path.basename(nombre));
  let st;
  try { st = fs.statSync(f); } catch { st = null; }
  if (!nombre || nombre !== path.basename(nombre) || !st || !st.isFile()) return enviar(res, 404, { ok: false, error: 'no_existe' });
  res.writeHead(200, { 'Content-Type': TIPOS[path.extname(f).slice(1)] || 'application/octet-stream',
    'Content-Length': st.size, ...cab });
  fs.createReadStream(f).pipe(res);
}

/** Un PNG pequeño de un solo color, sacado del id. */
function retrato(id) {
  const lado = 16, rgb = crypto.createHash('sha1').update(String(id)).digest().subarray(0, 3);
  const fila = Buffer.alloc(1 + lado * 3);
  for (let i = 0; i < lado; i++) rgb.copy(fila, 1 + i * 3);
  const trozo = (tipo, b) => {
    const l = Buffer.alloc(4), c = Buffer.alloc(4), tb = Buffer.concat([Buffer.from(tipo), b]);
    l.writeUInt32BE(b.length); c.writeUInt32BE(zlib.crc32(tb));
    return Buffer.concat([l, tb, c]);
  };
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(lado, 0); ihdr.writeUInt32BE(lado, 4); ihdr[8] = 8; ihdr[9] = 2;
  return Buffer.concat([Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]), trozo('IHDR', ihdr),
    trozo('IDAT', zlib.deflateSync(Buffer.concat(Array(lado).fill(fila)))), trozo('IEND', Buffer.alloc(0))]);
}

// ── Rutas HTTP (las mismas en los dos puertos) ──
async function atender(req, res) {
  const url = new URL(req.url, 'http://x'), ruta = url.pathname, m = req.method;
  const pase = () => leerPase((req.headers.authorization || '').replace(/^Bearer\s+/i, ''));
  const sinPase = () => enviar(res, 401, { ok: false, error: 'unauthorized' });
  try {
    // Sitio
    if (m === 'GET' && (ruta === '/viper' || ruta === '/viper/')) {
      const sid = galleta(req, 'EXCLIVIA_SID'), u = porSid(sid);
      if (!u) return enviar(res, 401, 'Hay que entrar', { 'Cache-Control': 'no-store' });
      const csrf = csrfDe(sid);
      return enviar(res, 200, `<!doctype html><html lang="es"><head><meta charset="utf-8">
<meta name="csrf-token" content="${csrf}"><title>Viper</title>
<link rel="stylesheet" href="/assets/viper.v1a2b3c.css"></head><body>
<form id="sesion" method="post" action="/viper/sesion"><input type="hidden" name="_csrf" value="${csrf}"></form>
<main id="chat" data-usuario="${u.id}"></main><script src="/assets/viper.v1a2b3c.js"></script></body></html>
`, { 'Content-Type': 'text/html; charset=utf-8', 'Cache-Control': 'no-store',
        'Set-Cookie': `chat_token=${emitirPase(u.id)}; Path=/; Max-Age=${datos.vidaPase}; SameSite=Lax` });
    }
    if (m === 'POST' && ruta === '/viper/sesion') {
      const sid = galleta(req, 'EXCLIVIA_SID'), u = porSid(sid), form = new URLSearchParams(await leer(req));
      const csrf = u ? csrfDe(sid) : null;
      if (!u || form.get('_csrf') !== csrf || req.headers['x-csrf-token'] !== csrf) return enviar(res, 403, { ok: false, error: 'csrf' });
      return enviar(res, 200, { ok: true, token: emitirPase(u.id), expires_in: datos.vidaPase, api: API,
        perfil: { ...perfil(u), jalsanix_id: u.id } });
    }
    if (m === 'GET' && ruta === '/api/auth/me') {
      const u = porSid(galleta(req, 'EXCLIVIA_SID'));
      return u ? enviar(res, 200, perfil(u)) : enviar(res, 401, { ok: false, error: 'unauthorized' });
    }
    if (m === 'GET' && ruta.startsWith('/assets/')) {
      return archivo(res, path.join(DIR, 'assets'), ruta.slice(8), { 'Cache-Control': 'public, max-age=31536000, immutable' });
    }
    // Descargas y retratos
    if (m === 'GET' && ruta.startsWith('/apk/')) return archivo(res, DESCARGAS, ruta.slice(5), { 'Cache-Control': 'no-cache' });
    const foto = m === 'GET' && ruta.match(/^\/avatar\/(\d+)\.png$/);
    if (foto) {
      const u = usuarios.get(Number(foto[1]));
      return u && u.foto ? enviar(res, 200, retrato(u.id), { 'Content-Type': 'image/png', 'Cache-Control': 'public, max-age=86400' })
        : enviar(res, 404, { ok: false, error: 'no_existe' });
    }
    // API del chat
    if (m === 'POST' && ruta === '/api/messages/conversation') {
      const u = pase(); if (!u) return sinPase();
      const otro = usuarios.get(Number((json(await leer(req)) || {}).user_id));
      if (!otro || otro.id === u.id) return enviar(res, 404, { ok: false, error: 'usuario' });
      const par = [u.id, otro.id].sort((a, b) => a - b), clave = par.join('-');
      if (!conversaciones.has(clave)) conversaciones.set(clave, { id: conversaciones.size + 1, usuarios: par });
      return enviar(res, 200, { conversation_id: conversaciones.get(clave).id });
    }
    // Servidor de voz
    if (m === 'POST' && ruta === '/voz/api/devices') {
      const u = pase(); if (!u) return sinPase();
      const d = json(await leer(req));
      if (!d || typeof d.token !== 'string' || !d.token) return enviar(res, 400, { ok: false, error: 'token' });
      const i = dispositivos.findIndex((x) => x.token === d.token);
      if (i >= 0) dispositivos.splice(i, 1);
      dispositivos.push({ ...d, usuario: u.id, at: Date.now() });
      return enviar(res, 200, { ok: true });
    }
    if (m === 'POST' && ruta === '/voz/fallo') {
      fallos.push({ texto: await leer(req), tipo: req.headers['content-type'] || '', at: Date.now() });
      return enviar(res, 200, { ok: true });
    }
    if (m === 'GET' && ruta === '/voz/radio/canales') {
      const u = pase(); if (!u) return sinPase();
      return enviar(res, 200, { ok: true, canales: datos.canales.filter((c) => c.miembros.includes(u.id))
        .map((c) => ({ id: c.id, nombre: c.nombre, silenciado: (c.silenciado || []).includes(u.id) })) });
    }
    if (m === 'POST' && ruta === '/voz/api/ubicacion') {
      const u = pase(); if (!u) return sinPase();
      const d = json(await leer(req));
      if (limite('ubic:' + u.id, 20, 10_000)) return enviar(res, 429, { ok: false, error: 'demasiadas' });
      if (!u.plan) return enviar(res, 402, { ok: false, error: 'plan' });
      if (compartir.get(u.id) === false) return enviar(res, 503, { ok: false, error: 'apagado' });
      const l = d && Array.isArray(d.lecturas) ? d.lecturas : null;
      if (!l || !l.length || l.some((x) => !x || !Number.isFinite(x.lat) || !Number.isFinite(x.lng))) {
        return enviar(res, 400, { ok: false, error: 'lecturas' });
      }
      const nulo = (v) => (v === undefined ? null : v);
      for (const x of l) {
        posiciones.push({ usuario: u.id, lat: x.lat, lng: x.lng, precision: nulo(x.precision), vel: nulo(x.vel),
          rumbo: nulo(x.rumbo), bateria: nulo(x.bateria), at: nulo(x.at), recibido: Date.now() });
      }
      return enviar(res, 200, { ok: true, modo: modos.get(u.id) || 'normal' });
    }
    if (m === 'POST' && ruta === '/voz/api/ubicacion/compartir') {
      const u = pase(); if (!u) return sinPase();
      const d = json(await leer(req));
      if (!d || typeof d.on !== 'boolean') return enviar(res, 400, { ok: false, error: 'on' });
      compartir.set(u.id, d.on);
      return enviar(res, 200, { ok: true });
    }
    if (m === 'POST' && ruta === '/voz/api/ubicacion/modo') {
      const u = pase(); if (!u) return sinPase();
      const d = json(await leer(req)) || {}, quien = usuarios.get(Number(d.usuario));
      if (!['normal', 'preciso', 'apagado'].includes(d.modo)) return enviar(res, 400, { ok: false, error: 'modo' });
      if (!quien) return enviar(res, 404, { ok: false, error: 'usuario' });
      if (!(quien.seguidores || []).includes(u.id)) return enviar(res, 403, { ok: false, error: 'no_sigue' });
      modos.set(quien.id, d.modo);
      return enviar(res, 200, { ok: true });
    }
    // Inspección para las pruebas: solo lectura.
    const vistas = { mensajes, dispositivos, fallos, posiciones, toques };
    if (m === 'GET' && ruta.startsWith('/test/') && vistas[ruta.slice(6)]) return enviar(res, 200, vistas[ruta.slice(6)]);
    return enviar(res, 404, { ok: false, error: 'no_existe' });
  } catch (e) {
    if (!res.headersSent) enviar(res, 400, { ok: false, error: String(e.message || e) });
  }
}

const srv = http.createServer(atender);
const tls = https.createServer({ key: fs.readFileSync(path.join(DIR, 'key.pem')), cert: fs.readFileSync(path.join(DIR, 'cert.pem')) }, atender);

// ── socket.io: el chat (ruta por defecto) y la voz/radio (/voz/socket.io), en los dos puertos ──
function autenticar(socket, next) {
  const u = leerPase(socket.handshake.auth && socket.handshake.auth.token);
  if (!u) return next(new Error('unauthorized'));
  socket.data.u = u;
  next();
}
/** Escucha `ev`; lo que devuelva `fn` va como acuse si el cliente lo pidió ({ok:true} si nada). */
function sobre(s, ev, fn) {
  s.on(ev, (d, ack) => {
    let r;
    try { r = fn(d && typeof d === 'object' ? d : {}); } catch (e) { r = { ok: false, motivo: 'generico' }; }
    if (typeof ack === 'function') ack(r || { ok: true });
  });
}

const chat = new Server(srv, { serveClient: false, cors: { origin: true } });
chat.attach(tls);
chat.use(autenticar);
chat.on('connection', (s) => {
  const u = s.data.u;
  sobre(s, 'send_message', (d) => {
    const c = [...conversaciones.values()].find((x) => x.id === Number(d.conversation_id));
    if (!c || !c.usuarios.includes(u.id)) return { ok: false, error: 'conversacion' };
    if (typeof d.content !== 'string' || !d.content.trim()) return { ok: false, error: 'contenido' };
    const msj = { id: mensajes.length + 1, conversation_id: c.id, de: u.id, content: d.content, at: Date.now() };
    mensajes.push(msj);
    return { ok: true, id: msj.id };
  });
});

const vz = new Server(srv, { path: '/voz/socket.io', serveClient: false, cors: { origin: true } });
vz.attach(tls);
vz.use(autenticar);
const conectado = (id) => (vz.sockets.adapter.rooms.get('u:' + id)?.size || 0) > 0;
const otroDe = (v, id) => (v.de === id ? v.a : v.de);
function terminar(v, quien) {
  llamadas.delete(v.sesion);
  vz.to('u:' + otroDe(v, quien)).emit('voz:cerrado', { sesion: v.sesion, de: quien });
}

vz.on('connection', (s) => {
  const u = s.data.u;
  s.join('u:' + u.id);
  // A quien le tocó el hombro hace poco (y sigue conectado): ya se puede abrir con él.
  for (const t of toques) {
    if (t.a === u.id && !t.avisado && Date.now() - t.at < 120_000 && conectado(t.de)) {
      t.avisado = true;
      vz.to('u:' + t.de).emit('voz:disponible', { de: conFoto(u) });
    }
  }
  const negar = (o) => {
    if (!o || o.id === u.id) return { ok: false, motivo: 'sin_libreta' };
    if (o.voz === false) return { ok: false, motivo: 'apagado' };
    const espera = limite('voz:' + u.id, 30, 60_000);
    return espera ? { ok: false, motivo: 'demasiadas', espera: Math.ceil(espera / 1000) } : null;
  };
  const propia = (d) => {
    const v = llamadas.get(d.sesion);
    return v && (v.de === u.id || v.a === u.id) ? v : null;
  };

  sobre(s, 'voz:abrir', (d) => {
    const o = usuarios.get(Number(d.con));
    const no = negar(o);
    if (no) return no;
    if (!conectado(o.id)) return { ok: false, motivo: 'no_disponible' };
    const v = { sesion: crypto.randomUUID(), de: u.id, a: o.id, contestada: false, piso: null };
    llamadas.set(v.sesion, v);
    vz.to('u:' + o.id).emit('voz:timbre', { sesion: v.sesion, de: conFoto(u) });
    return { ok: true, sesion: v.sesion, ice: datos.ice };
  });
  sobre(s, 'voz:contestar', (d) => {
    const v = propia(d);
    if (!v || v.a !== u.id || v.contestada) return { ok: false, motivo: 'generico' };
    if (d.acepto === false) { terminar(v, u.id); return { ok: true, sesion: v.sesion }; }
    v.contestada = true;
    vz.to('u:' + v.de).emit('voz:contestada', { sesion: v.sesion, de: conFoto(u) });
    return { ok: true, sesion: v.sesion, ice: datos.ice };
  });
  sobre(s, 'voz:senal', (d) => {
    const v = propia(d);
    if (!v) return { ok: false, motivo: 'generico' };
    vz.to('u:' + otroDe(v, u.id)).emit('voz:senal', { sesion: v.sesion, tipo: d.tipo, datos: d.datos, de: u.id });
  });
  sobre(s, 'voz:piso', (d) => {
    const v = propia(d);
    if (!v || !v.contestada) return { ok: false, motivo: 'generico' };
    if (d.tomar === false) {
      if (v.piso !== u.id) return { ok: true, sesion: v.sesion, libre: v.piso === null, de: v.piso };
      v.piso = null;
    } else if (v.piso !== null && v.piso !== u.id) {
      return { ok: false, motivo: 'ocupado', sesion: v.sesion, libre: false, de: v.piso };
    } else v.piso = u.id;
    const e = { sesion: v.sesion, libre: v.piso === null, de: u.id };
    vz.to(['u:' + v.de, 'u:' + v.a]).emit('voz:piso', e);
    return { ok: true, ...e };
  });
  sobre(s, 'voz:cerrar', (d) => {
    const v = propia(d);
    if (!v) return { ok: false, motivo: 'generico' };
    terminar(v, u.id);
  });
  sobre(s, 'voz:tocar', (d) => {
    const o = usuarios.get(Number(d.a));
    const no = negar(o);
    if (no) return no;
    if (conectado(o.id)) return { ok: false, motivo: 'ya_disponible' };
    if (!dispositivos.some((x) => x.usuario === o.id)) return { ok: false, motivo: 'sin_avisos' };
    const c = conFoto(u), at = Date.now();
    // push: los datos del aviso que el teléfono de `a` recibiría (tipo voz_toque de ViperFcmService).
    toques.push({ a: o.id, de: u.id, at, avisado: false, push: { tipo: 'voz_toque', de: String(u.id),
      nombre: `${u.name} ${u.lastname}`.trim(), avatar: c.avatar || '', canal: '', ts: String(at) } });
    return { ok: true };
  });

  // Radio: solo los canales de los que es miembro.
  const canalDe = (d) => datos.canales.find((c) => c.id === Number(d.canal) && c.miembros.includes(u.id));
  sobre(s, 'radio:entrar', (d) => {
    const c = canalDe(d);
    if (!c) return { ok: false, motivo: 'generico' };
    s.join('c:' + c.id);
    return { ok: true, canal: c.id };
  });
  for (const ev of ['radio:inicio', 'radio:audio', 'radio:fin', 'radio:alerta']) {
    sobre(s, ev, (d) => {
      const c = canalDe(d);
      if (!c) return { ok: false, motivo: 'generico' };
      const de = ev === 'radio:inicio' || ev === 'radio:alerta' ? perfil(u) : u.id;
      s.to('c:' + c.id).emit(ev, { ...d, canal: c.id, de });
    });
  }

  // Sin ningún socket suyo por 10 s: sus llamadas se cierran y se le avisa al otro.
  s.on('disconnect', () => {
    if (conectado(u.id)) return;
    setTimeout(() => {
      if (conectado(u.id)) return;
      for (const v of [...llamadas.values()]) if (v.de === u.id || v.a === u.id) terminar(v, u.id);
    }, 10_000).unref();
  });
});

let listos = 0;
const listo = () => { if (++listos === 2) console.log(`servidor listo ${PUERTO} ${PUERTO_TLS}`); };
for (const [s, p] of [[srv, PUERTO], [tls, PUERTO_TLS]]) {
  s.on('error', (e) => { console.error(`servidor: no se pudo escuchar en ${p}: ${e.message}`); process.exit(1); });
  s.listen(p, '127.0.0.1', listo);
}
for (const sig of ['SIGTERM', 'SIGINT']) process.on(sig, () => process.exit(0));
