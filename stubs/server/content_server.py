#!/usr/bin/env python3
"""Stand-in for the guide's content server, which cannot be had here.

Serves one data folder on a loopback port, speaking the protocol as the app's Syncer, ServerUtil,
HitRate and FeedbackPage use it, and computes every answer from that folder and the request:

  DATA/db.sql                        the server's database as SQL text; built into OUT/ixviLio.db at start
  DATA/museum/<musId>/<objId>/<file> the content files of each object
  DATA/apk/version, DATA/apk/app.apk the app update (optional)
  OUT/mrtg.jsonl, OUT/mail/*.json    hit rates and feedback that the app posted

Usage: content_server.py DATA [--port N] [--root ixvilio] [--out DIR] [--domain HOST]
It prints "port N" once it listens (N is the chosen port when --port is 0).
"""
import argparse
import base64
import hashlib
import json
import os
import re
import sqlite3
import sys
import time
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from xml.sax.saxutils import escape

SAFE_ID = re.compile(r'^[A-Za-z0-9_-]+$')
SAFE_NAME = re.compile(r'^[A-Za-z0-9._-]+$')


def b64(value):
    """Decodes a Base64 parameter as the app encodes it; None when it is not one."""
    if value is None:
        return None
    value = re.sub(r'\s+', '', value)
    try:
        return base64.b64decode(value + '=' * (-len(value) % 4), validate=True).decode('utf-8')
    except (ValueError, UnicodeDecodeError):
        return None


def build_db(sql_path, db_path):
    if os.path.exists(db_path):
        os.remove(db_path)
    con = sqlite3.connect(db_path)
    with open(sql_path, encoding='utf-8') as f:
        con.executescript(f.read())
    con.commit()
    con.close()


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def __init__(self, addr, data, root, out, domain):
        super().__init__(addr, Handler)
        self.data, self.root, self.out, self.domain = data, root, out, domain
        os.makedirs(os.path.join(out, 'mail'), exist_ok=True)
        self.db = os.path.join(out, 'ixviLio.db')
        build_db(os.path.join(data, 'db.sql'), self.db)

    def query(self, sql, *args):
        con = sqlite3.connect(self.db)
        try:
            return con.execute(sql, args).fetchall()
        finally:
            con.close()

    def db_version(self, mus_id):
        try:
            rows = self.query('SELECT db_version FROM system_control WHERE MuseumId=?', mus_id)
        except sqlite3.Error:
            rows = []
        if rows and rows[0][0]:
            return rows[0][0]
        with open(self.db, 'rb') as f:
            return hashlib.sha1(f.read()).hexdigest()[:16]


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.0'

    def log_message(self, fmt, *args):
        sys.stderr.write('content-server: ' + (fmt % args) + '\n')

    def send(self, body, ctype='text/xml; charset=UTF-8', status=200):
        if isinstance(body, str):
            body = body.encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def xml(self, **leaves):
        self.send('<?xml version="1.0" encoding="UTF-8"?><response>' + ''.join(
            '<%s>%s</%s>' % (k, escape(str(v)), k) for k, v in leaves.items()) + '</response>')

    def not_found(self):
        self.send('not found', 'text/plain', 404)

    def file(self, path):
        if not os.path.isfile(path):
            return self.not_found()
        with open(path, 'rb') as f:
            self.send(f.read(), 'application/octet-stream')

    def split(self):
        url = urllib.parse.urlsplit(self.path)
        parts = [p for p in url.path.split('/') if p]
        if len(parts) < 2 or parts[0] != self.server.root:
            return None, None, None
        return parts[1:], urllib.parse.parse_qs(url.query), url

    def do_GET(self):
        parts, q, _ = self.split()
        if parts is None:
            return self.not_found()
        srv = self.server
        if parts[0] == 'museum' and len(parts) == 4:
            mus, obj, name = parts[1:]
            if not (SAFE_ID.match(mus) and SAFE_ID.match(obj) and SAFE_NAME.match(name)):
                return self.not_found()
            return self.file(os.path.join(srv.data, 'museum', mus, obj, name))
        if parts[0] != 'api' or len(parts) != 2:
            return self.not_found()
        mus = b64(q.get('MuseumId', [None])[0])
        if mus is not None and not SAFE_ID.match(mus):
            return self.not_found()
        api = parts[1]
        apk = os.path.join(srv.data, 'apk')
        if api == 'get_operation.php':
            known = mus is not None and (os.path.isdir(os.path.join(srv.data, 'museum', mus))
                                         or bool(srv.query('SELECT 1 FROM museum WHERE _id=?', mus)))
            has_apk = os.path.isfile(os.path.join(apk, 'app.apk')) and os.path.isfile(os.path.join(apk, 'version'))
            return self.xml(Content_Update='Y' if known else 'N', Program_Update='Y' if has_apk else 'N')
        if api == 'get_db_version.php':
            return self.xml(version=srv.db_version(mus))
        if api == 'get_db.php':
            return self.file(srv.db)
        if api == 'get_file_list.php':
            obj = b64(q.get('ContentId', [None])[0])
            if mus is None or obj is None or not SAFE_ID.match(obj):
                return self.not_found()
            folder = os.path.join(srv.data, 'museum', mus, obj)
            if not os.path.isdir(folder):
                return self.not_found()
            files = []
            for name in sorted(os.listdir(folder)):
                path = os.path.join(folder, name)
                if SAFE_NAME.match(name) and not name.startswith('.') and os.path.isfile(path):
                    st = os.stat(path)
                    files.append('<File><Name>%s</Name><Size>%d</Size><LastModified>%s</LastModified></File>' % (
                        name, st.st_size, time.strftime('%Y-%m-%d %H:%M:%S', time.localtime(st.st_mtime))))
            return self.send('<?xml version="1.0" encoding="UTF-8"?><Files>' + ''.join(files) + '</Files>')
        if api == 'get_apk_version.php':
            path = os.path.join(apk, 'version')
            if not os.path.isfile(path):
                return self.not_found()
            with open(path, encoding='utf-8') as f:
                return self.xml(version=f.read().strip())
        if api == 'get_apk.php':
            return self.file(os.path.join(apk, 'app.apk'))
        if api == 'get_domain_path.php':
            host = srv.domain or self.headers.get('Host', '')
            return self.xml(domain=host, path=srv.root)
        return self.not_found()

    def do_POST(self):
        parts, _, _ = self.split()
        if parts is None or parts[0] != 'api' or len(parts) != 2:
            return self.not_found()
        length = int(self.headers.get('Content-Length') or 0)
        form = urllib.parse.parse_qs(self.rfile.read(length).decode('iso-8859-1'), keep_blank_values=True)
        srv = self.server
        if parts[1] == 'set_mrtg.php':
            try:
                rows = json.loads(form['mrtg'][0])
                keys = ('MuseumId', 'ContentId', 'MrtgDate', 'Mrtgtype')
                if not isinstance(rows, list) or not all(isinstance(r, dict) and all(k in r for k in keys) for r in rows):
                    raise ValueError('not a list of hit rates')
            except (KeyError, ValueError):
                return self.xml(state='false')
            with open(os.path.join(srv.out, 'mrtg.jsonl'), 'a', encoding='utf-8') as f:
                for r in rows:
                    f.write(json.dumps({k: r[k] for k in keys}, ensure_ascii=False) + '\n')
            return self.xml(state='true')
        if parts[1] == 'send_mail.php':
            mail = {}
            for key, values in form.items():
                # form-decoded once by parse_qs; the app url-encoded the Base64 text once more
                mail[key] = b64(urllib.parse.unquote(values[0])) if values[0] else None
            if not all(mail.get(k) for k in ('MuseumId', 'EmailId', 'LangId')):
                return self.xml(state='false')
            form_rows = srv.query('SELECT EmailTo, EmailSubject, EmailName FROM email_lang '
                                  'WHERE EmailId=? AND MuseumId=? AND LangId=?',
                                  mail['EmailId'], mail['MuseumId'], mail['LangId'])
            if form_rows:
                mail['EmailTo'], mail['EmailSubject'], mail['EmailName'] = form_rows[0]
            name = '%d_%d.json' % (time.time() * 1000, len(os.listdir(os.path.join(srv.out, 'mail'))))
            with open(os.path.join(srv.out, 'mail', name), 'w', encoding='utf-8') as f:
                json.dump(mail, f, ensure_ascii=False, indent=1)
            return self.xml(state='true')
        return self.not_found()


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument('data')
    ap.add_argument('--port', type=int, default=8080)
    ap.add_argument('--root', default='ixvilio')
    ap.add_argument('--out', default=None)
    ap.add_argument('--domain', default=None, help='host:port that get_domain_path.php names (default: the Host asked)')
    a = ap.parse_args()
    out = a.out or os.path.join(a.data, 'out')
    srv = Server(('127.0.0.1', a.port), os.path.abspath(a.data), a.root, os.path.abspath(out), a.domain)
    print('port %d' % srv.server_address[1], flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
