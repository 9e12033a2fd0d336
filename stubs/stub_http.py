"""Plumbing shared by the stubs/ servers: replies, quiet logs, and serving on loopback."""
from http.server import HTTPServer, BaseHTTPRequestHandler


class Handler(BaseHTTPRequestHandler):
    def send(self, code, kind, body):
        self.send_response(code)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


def serve(handler, port):
    """Serves on 127.0.0.1:port (0 picks a free one) and prints the port first."""
    server = HTTPServer(('127.0.0.1', port), handler)
    print(server.server_address[1], flush=True)
    server.serve_forever()
