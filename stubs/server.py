#!/usr/bin/env python3
"""Stand-in for the remote back end that HttpClientNetwork posts to, which cannot be had here.

A small working replacement, Python 3 standard library only: it keeps the seven models in an
in-memory SQLite database, uploaded files by path, and the tokens it issued.

    python3 stubs/server.py --port N --user NAME:PASSWORD [--user ...]

serves HTTP on 127.0.0.1 and prints "listening on PORT" (the real port when N is 0). Each JSON
answer is HTTP 200 with "statusCode" (numbered as INetworkHandler's NETWORK_ERROR_*), "statusMsg"
and "data"; a download answers with the file's bytes, or HTTP 404.
"""
import argparse
import hashlib
import http.server
import json
import re
import secrets
import sqlite3
import sys
import threading

OK, API_MISUSE = 0, 3
MODELS = {
    'Tag': ['pid', 'name'],
    'Comment': ['pid', 'parent_id', 'dateCreated', 'contents'],
    'TagBridge': ['pid', 'image_id', 'tag_id'],
    'Image': ['pid', 'filehash', 'mime', 'uploadedDate', 'ratingsAverage'],
    'UploadMetadata': ['pid', 'imageGUID', 'uploadedBy', 'originalExtension'],
    'Rating': ['pid', 'image_id', 'rating', 'raterEmail'],
    'Static': ['pid', 'lastUpdatedTimestamp', 'mime', 'path', 'SHA1Hash', 'thumb'],
}


class Failure(Exception):
    def __init__(self, message, data=None):
        super().__init__(message)
        self.data = data if data is not None else {}


class Backend:
    def __init__(self, users):
        self.users = users
        self.tokens = set()
        self.files = {}
        self.lock = threading.Lock()
        self.db = sqlite3.connect(':memory:', check_same_thread=False)
        self.db.row_factory = sqlite3.Row
        for model, fields in MODELS.items():
            columns = ', '.join(f'"{f}"' for f in fields[1:])
            self.db.execute(f'CREATE TABLE "{model}" ("pid" TEXT PRIMARY KEY, {columns})')

    def authenticate(self, request):
        if self.users.get(request.get('username')) != request.get('password'):
            raise Failure('wrong user name or password')
        token = secrets.token_hex(16)
        self.tokens.add(token)
        return {'token': token}

    def query(self, request):
        result = {}
        for s in request.get('selects', []):
            if s.get('model') not in MODELS:
                raise Failure(f'unknown model {s.get("model")}')
            where = f'FROM "{s["model"]}" WHERE {s.get("where") or "1"}'
            order = f' ORDER BY {s["order"]}' if s.get('order') else ''
            args = s.get('args', [])
            try:
                rows = self.db.execute(f'SELECT * {where}{order} LIMIT ? OFFSET ?',
                                       args + [s.get('limit', -1), s.get('offset', 0)]).fetchall()
                count = self.db.execute(f'SELECT COUNT(*) {where}', args).fetchone()[0]
            except sqlite3.Error as e:
                raise Failure(str(e))
            result[s.get('name')] = {'objects': [dict(row) for row in rows], 'count': count}
        return result

    def mutations(self, request):
        denied = []
        for m in request.get('mutations', []):
            model, pid = m.get('model'), m.get('pid')
            if model not in MODELS:
                denied.append({'guid': pid, 'model': model, 'reason': 'unknown model'})
            elif m.get('removed'):
                if self.db.execute(f'DELETE FROM "{model}" WHERE "pid" = ?', [pid]).rowcount == 0:
                    denied.append({'guid': pid, 'model': model, 'reason': 'not held'})
            elif m.get('object'):
                fields = [f for f in MODELS[model] if f in m['object']]
                columns = ', '.join(f'"{f}"' for f in fields)
                self.db.execute(f'INSERT OR REPLACE INTO "{model}" ({columns}) VALUES ({", ".join("?" * len(fields))})',
                                [m['object'][f] for f in fields])
        self.db.commit()
        if denied:
            raise Failure('denied', {'denied': denied})
        return {}

    def upload(self, request, content):
        if hashlib.sha1(content).hexdigest().upper() != request.get('sha1'):
            raise Failure('the SHA-1 does not match the file')
        self.files[request.get('path')] = content
        return {}

    def download(self, request):
        """The bytes kept under the path that the object's field holds, or None."""
        field = request.get('field')
        for model in [request['model']] if 'model' in request else MODELS:
            if model not in MODELS or field not in MODELS[model]:
                continue
            row = self.db.execute(f'SELECT "{field}" FROM "{model}" WHERE "pid" = ?', [request.get('pid')]).fetchone()
            if row and row[0] in self.files:
                return self.files[row[0]]
        return None

    def count(self, request):
        model = request.get('data', {}).get('model')
        if model not in MODELS:
            raise Failure(f'unknown model {model}')
        return {'count': self.db.execute(f'SELECT COUNT(*) FROM "{model}"').fetchone()[0]}


def multipart(body, content_type):
    """The parts of a multipart body by name: (headers, bytes), each part's length as it says."""
    boundary = re.search(r'boundary=([^;]+)', content_type).group(1).strip('"').encode()
    parts, delimiter = {}, b'--' + boundary
    position = body.find(delimiter)
    while position >= 0 and body[position + len(delimiter):position + len(delimiter) + 2] != b'--':
        head_end = body.find(b'\r\n\r\n', position)
        headers = body[position + len(delimiter):head_end].decode('utf-8').strip()
        name = re.search(r'name="([^"]*)"', headers).group(1)
        length = re.search(r'(?im)^content-length:\s*(\d+)', headers)
        start = head_end + 4
        end = start + int(length.group(1)) if length else body.find(b'\r\n' + delimiter, start)
        parts[name] = body[start:end]
        position = body.find(delimiter, end)
    return parts


class Handler(http.server.BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'  # answers "Expect: 100-continue" at once
    backend = None

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length', 0)))
        content_type = self.headers.get('Content-Type', '')
        content = None
        with self.backend.lock:
            try:
                if content_type.startswith('multipart/'):
                    parts = multipart(body, content_type)
                    request = json.loads(parts.pop('data'))
                    content = next(iter(parts.values()), b'')
                else:
                    request = json.loads(body)
                operation = request.get('operation')
                if operation != 'authenticate' and request.get('token') not in self.backend.tokens:
                    raise Failure('not authenticated')
                if operation == 'download':
                    return self.send_file(self.backend.download(request))
                if operation == 'upload':
                    data = self.backend.upload(request, content or b'')
                elif operation in ('authenticate', 'query', 'mutations', 'count'):
                    data = getattr(self.backend, operation)(request)
                else:
                    raise Failure('unknown operation')
                self.send_json(OK, 'ok', data)
            except Failure as e:
                self.send_json(API_MISUSE, str(e), e.data)
            except (ValueError, KeyError, AttributeError) as e:
                self.send_json(API_MISUSE, f'bad request: {e}', {})

    def send_json(self, status, message, data):
        self.send_bytes(200, json.dumps({'statusCode': status, 'statusMsg': message, 'data': data}).encode(),
                        'application/json')

    def send_file(self, content):
        if content is None:
            self.send_bytes(404, b'not found', 'text/plain')
        else:
            self.send_bytes(200, content, 'application/octet-stream')

    def send_bytes(self, code, content, content_type):
        self.send_response(code)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(content)))
        self.end_headers()
        self.wfile.write(content)

    def log_message(self, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument('--port', type=int, default=0)
    parser.add_argument('--user', action='append', default=[], help='NAME:PASSWORD')
    options = parser.parse_args()
    Handler.backend = Backend(dict(user.split(':', 1) for user in options.user))
    server = http.server.ThreadingHTTPServer(('127.0.0.1', options.port), Handler)
    print(f'listening on {server.server_address[1]}', flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    sys.exit(0)


if __name__ == '__main__':
    main()
