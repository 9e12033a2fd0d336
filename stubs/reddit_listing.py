#!/usr/bin/env python3
"""Stand-in for the Reddit listing server that CustomMedia reads (not Reddit itself).

Serves GET /r/<subreddit>/hot.json as a listing whose posts are the image files of the folder it
is given (sorted by name; a post's id is the file name), and GET /img/<name> as those files.
Usage: reddit_listing.py FOLDER [PORT]   (port 0 picks a free one; the port is printed first).
Point the app at it with the "reddit_base_url" setting of the "custom_media" preferences.
"""
import json
import os
import sys
from urllib.parse import unquote, urlparse

import stub_http

IMAGES = ('.jpg', '.jpeg', '.png', '.webp', '.bmp')
folder = sys.argv[1]


class Handler(stub_http.Handler):
    def do_GET(self):
        path = unquote(urlparse(self.path).path)
        parts = path.strip('/').split('/')
        if len(parts) == 3 and parts[0] == 'r' and parts[2] == 'hot.json':
            base = 'http://%s:%d' % self.server.server_address[:2]
            names = sorted(n for n in os.listdir(folder) if n.lower().endswith(IMAGES))
            posts = [{'kind': 't3', 'data': {'id': n, 'title': n, 'subreddit': parts[1],
                                             'post_hint': 'image', 'url': base + '/img/' + n}}
                     for n in names]
            self.send(200, 'application/json',
                      json.dumps({'kind': 'Listing', 'data': {'children': posts}}).encode())
        elif len(parts) == 2 and parts[0] == 'img' and os.path.isfile(os.path.join(folder, parts[1])):
            with open(os.path.join(folder, os.path.basename(parts[1])), 'rb') as f:
                self.send(200, 'application/octet-stream', f.read())
        else:
            self.send(404, 'text/plain', b'not found')


stub_http.serve(Handler, int(sys.argv[2]) if len(sys.argv) > 2 else 0)
