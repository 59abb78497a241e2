"""The app's local helper: a JSON API over HTTP that HelperServer starts through Chaquopy."""
import json
import tempfile
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

# Read at import, after HelperServer has pointed TMPDIR at the app's cache directory.
TMPDIR = tempfile.gettempdir()


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, data):
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.end_headers()
        self.wfile.write(json.dumps(data).encode())

    def do_GET(self):
        if self.path == "/":
            self.reply(200, {"status": "ok", "tmpdir": TMPDIR})
        else:
            self.reply(404, {"error": "not found"})

    def do_POST(self):
        try:
            json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        except ValueError:
            return self.reply(400, {"error": "invalid JSON"})
        self.reply(404, {"error": "not found"})


def start_server(host, port):
    """Binds at once, so that a port already taken raises to the caller, then serves on a daemon thread."""
    server = ThreadingHTTPServer((host, port), Handler)
    threading.Thread(target=server.serve_forever, daemon=True).start()
