#!/usr/bin/env python3
"""Stand-in for the app's own server, which cannot be had here.

Serves, on a loopback port, the requests that the app's APIHelper, its search service and its news
screen send, from a data folder that its user provides (see README):

  accounts.json  {"accounts": [{"user", "password", "device_limit", "items": [...],
                                 "subscriptions": [{"sub_id", "name", "exp_date", "token",
                                                    "is_encrypted"}]}]}
  tracks.json    [{"reference", "id", "title", "beatsPerMinute", "duration", "year", "genre",
                   "album": {"title"}, "artist": {"title"}, "visuals": [{"url"}], "file"}]
  news.json      [{"title", "summary", "description", "image_430", "image_170"}], the images (.png)
                 beside it
  pages/         NAME.html for each page that the app opens in the browser (support, login, forgot)
  files/         what the items' and tracks' addresses name: mix zips, covers, tracks, videos,
                 documents

It checks passwords, device limits and tokens, and records published playlists and play counts
in published.json and playbacks.json of the data folder.

    python3 stubs/server/server.py --data DIR [--port 8089] [--token-seconds 3600] [--files-rate 0]
"""
import argparse
import hashlib
import hmac
import json
import os
import re
import secrets
import threading
import time
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

import http_body

ACCESS_SECONDS = 3600
SIGNED_URL_SECONDS = 600


class State:
    def __init__(self, data):
        self.data = data
        self.lock = threading.Lock()
        self.devices = {}         # user -> devices logged in
        self.tokens = {}          # server token -> user
        self.access = {}          # OAuth access token -> (user, expiry time)
        self.refresh = {}         # OAuth refresh token -> user
        self.secret = secrets.token_bytes(16)

    def load(self, name, default):
        path = os.path.join(self.data, name)
        if not os.path.exists(path):
            return default
        with open(path, encoding="utf-8") as f:
            return json.load(f)

    def append(self, name, entries):
        with self.lock:
            recorded = self.load(name, [])
            recorded.extend(entries)
            with open(os.path.join(self.data, name), "w", encoding="utf-8") as f:
                json.dump(recorded, f, indent=1)

    def account(self, user, password=None):
        for account in self.load("accounts.json", {"accounts": []})["accounts"]:
            if user and account["user"].lower() == user.lower() and (password is None or account["password"] == password):
                return account
        return None

    def signature(self, path, expires):
        return hmac.new(self.secret, f"{path}:{expires}".encode(), hashlib.sha256).hexdigest()


def parse_query(q):
    """The structured search: field:'text' clauses and field:[min,} or {,max] ranges."""
    texts = {k: v.replace("\\'", "'").lower() for k, v in re.findall(r"(\w+):'((?:[^'\\]|\\.)*)'", q)}
    ranges = []
    for field, low, high in re.findall(r"(\w+):[\[{](\d*),(\d*)[\]}]", q):
        ranges.append((field, int(low) if low else None, int(high) if high else None))
    return texts, ranges


def track_field(track, field):
    value = track.get({"bpm": "beatsPerMinute"}.get(field, field))
    if isinstance(value, dict):
        value = value.get("title")
    return value


class Handler(BaseHTTPRequestHandler):
    state = None

    def log_message(self, fmt, *args):
        pass

    def answer(self, code, body, content_type="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def base(self):
        return f"http://{self.headers.get('Host')}/"

    def bearer_user(self):
        auth = self.headers.get("Authorization", "")
        token = auth[7:] if auth.startswith("Bearer ") else None
        user, expiry = self.state.access.get(token, (None, 0))
        return user if expiry > time.time() else None

    def form(self):
        raw = http_body.read(self).decode("utf-8")
        if self.headers.get("Content-Type", "").startswith("application/json"):
            return {}, raw
        return {k: v[-1] for k, v in urllib.parse.parse_qs(raw, keep_blank_values=True).items()}, raw

    def tracks_with_urls(self, tracks):
        out = []
        for track in tracks:
            t = {k: v for k, v in track.items() if k != "file"}
            t["visuals"] = [dict(v, url=urllib.parse.urljoin(self.base(), v["url"])) for v in track.get("visuals", [])]
            out.append(t)
        return out

    def do_GET(self):
        url = urllib.parse.urlparse(self.path)
        query = {k: v[-1] for k, v in urllib.parse.parse_qs(url.query).items()}
        state = self.state
        if url.path == "/news":
            return self.answer(200, {"success": True, "data": state.load("news.json", [])})
        if url.path == "/api/search":
            texts, ranges = parse_query(query.get("q", ""))
            found = [t for t in state.load("tracks.json", [])
                     if all(v in str(track_field(t, k) or "").lower() for k, v in texts.items())
                     and all((lo is None or (track_field(t, f) or 0) >= lo) and (hi is None or (track_field(t, f) or 0) <= hi)
                             for f, lo, hi in ranges)]
            return self.answer(200, self.tracks_with_urls(found[:int(query.get("size", 200))]))
        if url.path == "/api/tracks":
            if self.bearer_user() is None:
                return self.answer(401, {"error": "invalid_token"})
            term = query.get("q", "").lower()
            found = [t for t in state.load("tracks.json", [])
                     if query.get("all") == "true" or term in (t["title"] + " " + str(track_field(t, "artist"))).lower()]
            # sort 1: by title, 2: by tempo, otherwise as listed
            sort = query.get("sort", "0")
            if sort == "1":
                found.sort(key=lambda t: t["title"].lower())
            elif sort == "2":
                found.sort(key=lambda t: t.get("beatsPerMinute", 0))
            limit, page = int(query.get("limit", 20)), int(query.get("page", 0))
            return self.answer(200, self.tracks_with_urls(found[page * limit:(page + 1) * limit]))
        if url.path.startswith("/signed/"):
            path = url.path[len("/signed/"):]
            expires = query.get("expires", "0")
            if int(expires) < time.time() or not hmac.compare_digest(query.get("sig", ""), state.signature(path, expires)):
                return self.answer(403, {"error": "bad signature"})
            return self.send_file(path)
        if url.path.startswith("/files/"):
            return self.send_file(url.path[len("/files/"):])
        if url.path.startswith("/news/images/") and url.path.endswith(".png"):
            return self.send_file(url.path[len("/news/images/"):], ".", "image/png")
        # The pages that the app opens in the browser (support, login, forgot): pages/NAME.html
        if os.path.isfile(os.path.join(state.data, "pages", url.path.strip("/") + ".html")):
            return self.send_file(url.path.strip("/") + ".html", "pages", "text/html; charset=utf-8")
        return self.answer(404, {"error": "not found"})

    def send_file(self, path, folder="files", content_type="application/octet-stream"):
        files = os.path.realpath(os.path.join(self.state.data, folder))
        full = os.path.realpath(os.path.join(files, urllib.parse.unquote(path)))
        if not full.startswith(files + os.sep) or not os.path.isfile(full):
            return self.answer(404, {"error": "no such file"})
        with open(full, "rb") as f:
            data = f.read()
        if not self.state.files_rate:
            return self.answer(200, data, content_type)
        # A slow network: the file goes out at files_rate bytes a second.
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        for i in range(0, len(data), 4096):
            self.wfile.write(data[i:i + 4096])
            time.sleep(4096 / self.state.files_rate)

    def do_POST(self):
        url = urllib.parse.urlparse(self.path)
        form, raw = self.form()
        state = self.state
        mode = url.path[len("/api/"):]
        if mode in ("login", "loginforce", "verify", "songchange", "logout"):
            return self.session(mode, form)
        if mode == "oauth/token":
            if form.get("grant_type") == "refresh_token":
                user = state.refresh.pop(form.get("refresh_token"), None)
            else:
                account = state.account(form.get("username"), form.get("password"))
                user = account["user"] if account else None
            if user is None:
                return self.answer(401, {"error": "invalid_grant"})
            access, refresh = secrets.token_hex(16), secrets.token_hex(16)
            state.access[access] = (user, time.time() + state.token_seconds)
            state.refresh[refresh] = user
            return self.answer(200, {"access_token": access, "refresh_token": refresh, "token_type": "bearer",
                                     "expires_in": str(state.token_seconds), "scope": "tracks"})
        if mode == "subscriptions":
            # The session token names the account; a user name, when sent, must be its own.
            user = state.tokens.get(form.get("token"))
            if user is None or (form.get("user") or user).lower() != user.lower():
                return self.answer(401, {"error": "invalid token"})
            return self.answer(200, {"items": state.account(user).get("subscriptions", [])})
        if mode == "tracks/signed":
            if self.bearer_user() is None:
                return self.answer(401, {"error": "invalid_token"})
            wanted = urllib.parse.parse_qs(raw).get("reference", [])
            signed = []
            for track in state.load("tracks.json", []):
                if track["reference"] in wanted:
                    expires = str(int(time.time()) + SIGNED_URL_SECONDS)
                    t = self.tracks_with_urls([track])[0]
                    t["downloadUrl"] = f"{self.base()}signed/{track['file']}?expires={expires}&sig={state.signature(track['file'], expires)}"
                    signed.append(t)
            return self.answer(200, signed)
        if mode in ("signedcookie", "subscription/track"):
            user = state.tokens.get(form.get("token"))
            if user is None:
                return self.answer(401, {"error": "invalid token"})
            if mode == "subscription/track":
                return self.answer(200, {"success": True})
            expires = str(int(time.time()) + SIGNED_URL_SECONDS)
            return self.answer(200, {"cookies": {"CloudFront-Policy": expires, "CloudFront-Key-Pair-Id": "standin",
                                                 "CloudFront-Signature": state.signature(user, expires)}})
        if mode == "publish":
            user = state.tokens.get(form.get("token"))
            if user is None or user.lower() != (form.get("user") or "").lower():
                return self.answer(401, {"error": "invalid token"})
            state.append("published.json", [{"user": form["user"], "name": form.get("name"), "url": form.get("url")}])
            return self.answer(200, {"success": True})
        if mode == "playbacks":
            user = self.bearer_user()
            if user is None:
                return self.answer(401, {"error": "invalid_token"})
            state.append("playbacks.json", [dict(p, user=user) for p in json.loads(raw or "[]")])
            return self.answer(200, {"success": True})
        return self.answer(404, {"error": "not found"})

    def session(self, mode, form):
        state = self.state
        account = state.account(form.get("user"), form.get("pass"))
        if account is None:
            return self.answer(200, {"loginstatus": False, "success": False})
        user, device = account["user"], form.get("device") or ""
        with state.lock:
            devices = state.devices.setdefault(user, [])
            if mode == "logout":
                if device in devices:
                    devices.remove(device)
                return self.answer(200, {"loginstatus": False, "success": True})
            if mode == "loginforce":
                devices[:] = [device]
            elif device not in devices:
                if mode in ("verify", "songchange") or len(devices) >= int(account.get("device_limit", 1)):
                    return self.answer(200, {"loginstatus": True, "success": False})
                devices.append(device)
            token = secrets.token_hex(16)
            state.tokens[token] = user
        return self.answer(200, {"loginstatus": True, "success": True, "token": token, "items": account.get("items", [])})


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the app's server")
    parser.add_argument("--data", required=True, help="the data folder")
    parser.add_argument("--port", type=int, default=8089)
    parser.add_argument("--token-seconds", type=int, default=ACCESS_SECONDS, help="lifetime of an OAuth access token")
    parser.add_argument("--files-rate", type=int, default=0, help="bytes a second for files, 0 for no limit")
    args = parser.parse_args()
    Handler.state = State(os.path.abspath(args.data))
    Handler.state.token_seconds = args.token_seconds
    Handler.state.files_rate = args.files_rate
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"serving {args.data} on http://localhost:{args.port}/", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
