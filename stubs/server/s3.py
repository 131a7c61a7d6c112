#!/usr/bin/env python3
"""Stand-in for Amazon S3, which cannot be reached from here.

Does the part of S3 that the app's PublishService calls through the AWS SDK, on a loopback port:
an object upload (PUT /bucket/key, path-style, signed requests only) answered with the object's
MD5 as its ETag, as S3 does; a multipart upload (POST ?uploads, PUT of each part with partNumber
and uploadId, POST ?uploadId to complete, DELETE ?uploadId to abort), stored as one object of the
parts joined in order, whose ETag is the MD5 of the parts' MD5s and their count; HEAD and GET give
the stored object back. Objects are kept in the folder given by --data, parts under .uploads.

    python3 stubs/server/s3.py --data DIR [--port 8091]
"""
import argparse
import hashlib
import os
import re
import secrets
import shutil
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

import http_body


class Handler(BaseHTTPRequestHandler):
    data = None

    def log_message(self, fmt, *args):
        pass

    def target(self):
        path = urllib.parse.unquote(urllib.parse.urlparse(self.path).path).lstrip("/")
        full = os.path.realpath(os.path.join(self.data, path))
        return full if full.startswith(os.path.realpath(self.data) + os.sep) else None

    def answer(self, code, body=b"", headers=None):
        self.send_response(code)
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def read_body(self):
        data = http_body.read(self)
        if self.headers.get("x-amz-content-sha256", "").startswith("STREAMING-"):
            # aws-chunked: "<hex size>;chunk-signature=...\r\n<data>\r\n" ... "0;...\r\n\r\n"
            plain, rest = b"", data
            while rest:
                header, rest = rest.split(b"\r\n", 1)
                size = int(header.split(b";")[0], 16)
                if size == 0:
                    break
                plain, rest = plain + rest[:size], rest[size + 2:]
            data = plain
        return data

    def query(self):
        return urllib.parse.parse_qs(urllib.parse.urlparse(self.path).query, keep_blank_values=True)

    def upload(self, upload_id):
        """The folder of a multipart upload's parts, or None for an unknown id."""
        folder = os.path.join(self.data, ".uploads", upload_id)
        return folder if re.fullmatch(r"[0-9a-f]+", upload_id) and os.path.isdir(folder) else None

    def signed(self):
        return self.headers.get("Authorization", "").startswith("AWS4-HMAC-SHA256")

    def do_PUT(self):
        if not self.signed():
            return self.answer(403, b"<Error><Code>AccessDenied</Code></Error>")
        target, query = self.target(), self.query()
        if target is None:
            return self.answer(400)
        body = self.read_body()
        if "uploadId" in query:
            folder = self.upload(query["uploadId"][0])
            if folder is None:
                return self.answer(404, b"<Error><Code>NoSuchUpload</Code></Error>")
            target = os.path.join(folder, "%05d" % int(query["partNumber"][0]))
        os.makedirs(os.path.dirname(target), exist_ok=True)
        with open(target, "wb") as f:
            f.write(body)
        return self.answer(200, headers={"ETag": '"%s"' % hashlib.md5(body).hexdigest()})

    def do_POST(self):
        if not self.signed():
            return self.answer(403, b"<Error><Code>AccessDenied</Code></Error>")
        target, query = self.target(), self.query()
        if target is None:
            return self.answer(400)
        self.read_body()
        key = os.path.relpath(target, self.data)
        bucket, key = key.split(os.sep, 1)
        if "uploads" in query:
            upload_id = secrets.token_hex(16)
            os.makedirs(os.path.join(self.data, ".uploads", upload_id))
            return self.answer(200, ("<InitiateMultipartUploadResult><Bucket>%s</Bucket><Key>%s</Key><UploadId>%s"
                                     "</UploadId></InitiateMultipartUploadResult>" % (bucket, key, upload_id)).encode())
        folder = self.upload(query.get("uploadId", [""])[0])
        if folder is None:
            return self.answer(404, b"<Error><Code>NoSuchUpload</Code></Error>")
        digests = b""
        os.makedirs(os.path.dirname(target), exist_ok=True)
        parts = sorted(os.listdir(folder))
        with open(target, "wb") as out:
            for part in parts:
                with open(os.path.join(folder, part), "rb") as f:
                    body = f.read()
                digests += hashlib.md5(body).digest()
                out.write(body)
        shutil.rmtree(folder)
        etag = '"%s-%d"' % (hashlib.md5(digests).hexdigest(), len(parts))
        return self.answer(200, ("<CompleteMultipartUploadResult><Bucket>%s</Bucket><Key>%s</Key><ETag>%s"
                                 "</ETag></CompleteMultipartUploadResult>" % (bucket, key, etag)).encode())

    def do_DELETE(self):
        folder = self.upload(self.query().get("uploadId", [""])[0])
        if not self.signed() or folder is None:
            return self.answer(404, b"<Error><Code>NoSuchUpload</Code></Error>")
        shutil.rmtree(folder)
        return self.answer(204)

    def do_GET(self):
        target = self.target()
        if target is None or not os.path.isfile(target):
            return self.answer(404, b"<Error><Code>NoSuchKey</Code></Error>")
        with open(target, "rb") as f:
            body = f.read()
        return self.answer(200, body, {"ETag": '"%s"' % hashlib.md5(body).hexdigest()})

    do_HEAD = do_GET


def main():
    parser = argparse.ArgumentParser(description="Stand-in for Amazon S3")
    parser.add_argument("--data", required=True)
    parser.add_argument("--port", type=int, default=8091)
    args = parser.parse_args()
    Handler.data = os.path.abspath(args.data)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"S3 stand-in on http://localhost:{args.port}/", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
