#!/usr/bin/env python3
"""Stand-in for GitHub's issue search API (PAYARA_AI_GITHUB_API_URL=http://localhost:PORT).
GET /search/issues?q=...&per_page=N&sort=updated&order=desc searches the issues in issues.json beside
this script: an issue matches when its title or body holds every word of q (qualifiers such as
repo:owner/name and is:issue are left out); matches come newest-updated first, in GitHub's shape.
Usage: search.py [port]   (default 8091, localhost only)
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

ISSUES = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'issues.json')


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        if url.path.rstrip('/') != '/search/issues':
            return self.send(404, {'message': 'Not Found'})
        params = parse_qs(url.query)
        q = params.get('q', [''])[0]
        if not q.strip():
            return self.send(422, {'message': 'Validation Failed'})
        words = [w.lower() for w in q.split() if ':' not in w]
        with open(ISSUES) as f:
            issues = json.load(f)
        found = [i for i in issues if all(w in (i['title'] + ' ' + i['body']).lower() for w in words)]
        found.sort(key=lambda i: i['updated_at'], reverse=(params.get('order', ['desc'])[0] == 'desc'))
        per_page = int(params.get('per_page', ['30'])[0])
        items = [dict(i, html_url='https://github.com/payara/Payara/issues/%d' % i['number']) for i in found[:per_page]]
        self.send(200, {'total_count': len(found), 'incomplete_results': False, 'items': items})

    def send(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


if __name__ == '__main__':
    ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1]) if len(sys.argv) > 1 else 8091), Handler).serve_forever()
