#!/usr/bin/env python3
"""Stand-in for the Google Drive v3 REST service, which cannot be reached from here.

Does the part of Drive that the app's DriveServiceHelper calls, on a loopback port: files
create (metadata only, or with content through the resumable upload), get (metadata, or the
content with alt=media), update, delete, and list with the queries and spaces the app sends
(name contains / name = / mimeType = / 'id' in parents, joined with "and"; the appDataFolder
space). Each bearer token is one account with files of its own; they live in memory.

    python3 stubs/server/drive.py [--port 8090]
"""
import argparse
import datetime
import gzip
import json
import re
import secrets
import threading
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

import http_body

FOLDER = "application/vnd.google-apps.folder"
accounts = {}   # token -> {id: file}
blobs = {}      # (token, id) -> bytes
uploads = {}    # upload id -> (token, file id or None, metadata, bytearray)
lock = threading.Lock()


def now():
    return datetime.datetime.now(datetime.timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.000Z")


def in_app_data(files, f):
    seen = set()
    while f is not None and f["id"] not in seen:
        seen.add(f["id"])
        parents = f.get("parents") or []
        if "appDataFolder" in parents:
            return True
        f = files.get(parents[0]) if parents else None
    return False


def matches(f, query):
    for clause in re.split(r"\s+and\s+(?=(?:[^']*'[^']*')*[^']*$)", query.strip()) if query.strip() else []:
        m = re.fullmatch(r"(\w+)\s*(=|contains)\s*'((?:[^'\\]|\\.)*)'", clause.strip())
        if m:
            field, op, value = m.group(1), m.group(2), m.group(3).replace("\\'", "'")
            actual = str(f.get(field, ""))
            if (op == "=" and actual != value) or (op == "contains" and value not in actual):
                return False
            continue
        m = re.fullmatch(r"'([^']*)'\s+in\s+parents", clause.strip())
        if m:
            if m.group(1) not in (f.get("parents") or []):
                return False
            continue
        m = re.fullmatch(r"trashed\s*=\s*(true|false)", clause.strip())
        if m:
            if m.group(1) == "true":
                return False
            continue
        raise ValueError("unsupported query: " + clause)
    return True


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        pass

    def answer(self, code, body=None, headers=None, raw=None):
        data = raw if raw is not None else (json.dumps(body).encode() if body is not None else b"")
        self.send_response(code)
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.send_header("Content-Type", "application/octet-stream" if raw is not None else "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def token(self):
        auth = self.headers.get("Authorization", "")
        return auth[7:] if auth.startswith("Bearer ") else None

    def body(self):
        data = http_body.read(self)
        return gzip.decompress(data) if self.headers.get("Content-Encoding") == "gzip" and data else data

    def route(self, method):
        # Java's HTTP client sends PATCH as POST with this header.
        method = self.headers.get("X-HTTP-Method-Override", method)
        url = urllib.parse.urlparse(self.path)
        query = {k: v[-1] for k, v in urllib.parse.parse_qs(url.query).items()}
        token = self.token()
        if token is None:
            return self.answer(401, {"error": {"code": 401, "message": "Login Required"}})
        with lock:
            files = accounts.setdefault(token, {})
        path = url.path
        m = re.fullmatch(r"/(upload/|download/)?drive/v3/files(?:/([^/]+))?", path)
        if m is None:
            if path.startswith("/upload/drive/v3/session/") and method == "PUT":
                return self.upload_chunk(path.rsplit("/", 1)[1])
            return self.answer(404, {"error": {"code": 404, "message": "Not Found"}})
        upload, file_id = m.group(1), m.group(2)
        if upload == "upload/" and query.get("uploadType") == "resumable" and method in ("POST", "PATCH"):
            metadata = json.loads(self.body() or b"{}")
            session = secrets.token_hex(8)
            uploads[session] = (token, file_id, metadata, bytearray())
            return self.answer(200, {}, {"Location": f"http://{self.headers.get('Host')}/upload/drive/v3/session/{session}"})
        if method == "POST" and file_id is None:
            return self.answer(200, self.save(token, None, json.loads(self.body() or b"{}"), None))
        if file_id is None and method == "GET":
            try:
                found = [f for f in files.values() if matches(f, query.get("q", ""))
                         and ("appDataFolder" not in query.get("spaces", "") or in_app_data(files, f))]
            except ValueError as e:
                return self.answer(400, {"error": {"code": 400, "message": str(e)}})
            return self.answer(200, {"kind": "drive#fileList", "files": found})
        f = files.get(file_id)
        if f is None:
            return self.answer(404, {"error": {"code": 404, "message": "File not found: " + file_id}})
        if method == "GET":
            if query.get("alt") == "media":
                return self.answer(200, raw=blobs.get((token, file_id), b""))
            return self.answer(200, f)
        if method == "PATCH":
            return self.answer(200, self.save(token, file_id, json.loads(self.body() or b"{}"), None))
        if method == "DELETE":
            with lock:
                del files[file_id]
                blobs.pop((token, file_id), None)
            return self.answer(204)
        return self.answer(405, {"error": {"code": 405, "message": "Method Not Allowed"}})

    def upload_chunk(self, session):
        if session not in uploads:
            return self.answer(404, {"error": {"code": 404, "message": "no such upload"}})
        token, file_id, metadata, data = uploads[session]
        data.extend(self.body())
        m = re.fullmatch(r"bytes (?:\d+-\d+|\*)/(\d+|\*)", self.headers.get("Content-Range", "bytes */" + str(len(data))))
        total = m.group(1) if m else str(len(data))
        if total == "*" or int(total) > len(data):
            return self.answer(308, None, {"Range": f"bytes=0-{len(data) - 1}"} if data else {})
        del uploads[session]
        return self.answer(200, self.save(token, file_id, metadata, bytes(data)))

    def save(self, token, file_id, metadata, content):
        with lock:
            files = accounts[token]
            if file_id is None:
                file_id = secrets.token_hex(12)
                files[file_id] = {"kind": "drive#file", "id": file_id, "createdTime": now(),
                                  "mimeType": "application/octet-stream", "parents": ["root"]}
            f = files[file_id]
            f.update({k: v for k, v in metadata.items() if k != "id"})
            f["modifiedTime"] = now()
            if content is not None:
                blobs[(token, file_id)] = content
                f["size"] = str(len(content))
            return f

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def do_PATCH(self):
        self.route("PATCH")

    def do_PUT(self):
        self.route("PUT")

    def do_DELETE(self):
        self.route("DELETE")


def main():
    parser = argparse.ArgumentParser(description="Stand-in for Google Drive v3")
    parser.add_argument("--port", type=int, default=8090)
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"Drive stand-in on http://localhost:{args.port}/", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
