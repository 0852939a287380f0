#!/usr/bin/env python3
"""Stand-in for an OpenAI-compatible chat model (PAYARA_AI_PROVIDER_LOCATION=http://localhost:PORT/v1).

It is no model: plain rules decide each reply from the request alone.
- newest message a tool result: a text answer quoting it and the newest question;
- tools offered and the newest message the user's: one call to the tool whose name, then description,
  shares the most words with the message, arguments taken from the message (numbers for integers,
  quoted text for strings, in the order of the tool's parameters), or a text answer when no tool
  shares a word or the message lacks a required integer, number or array (a missing string is '');
- otherwise a text answer from the message; for PayaraAIAgent's index prompt a JSON reply naming the
  listed commands, endpoints or MBeans that the user's words name, and for its asadmin prompt the
  command of the first documented name.
Serves POST /v1/chat/completions, plain JSON or server-sent events with "stream": true.
Usage: model.py [port]   (default 8090, localhost only)
"""
import json
import re
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def words(text):
    """Lower-case words of three letters or more, camelCase and snake_case split apart."""
    text = re.sub(r'([a-z0-9])([A-Z])', r'\1 \2', text or '')
    return {w for w in re.findall(r'[a-z0-9]+', text.lower()) if len(w) >= 3}


def content_text(message):
    content = message.get('content')
    if isinstance(content, list):
        return ' '.join(part.get('text', '') for part in content if isinstance(part, dict))
    return content or ''


def section(prompt, title):
    """Text under a '**title:**' heading up to the next ===== rule."""
    match = re.search(re.escape('**' + title + ':**') + r'\s*\n(.*?)\n=====', prompt, re.S)
    return match.group(1) if match else ''


def index_reply(prompt):
    user = prompt.split('**User Input:**', 1)[1].split('\n', 1)[0].strip()
    lower = user.lower()
    said = set(re.findall(r'[a-z0-9][a-z0-9._:=/-]*', lower))
    reply = {}
    commands = [line.split()[0] for line in section(prompt, 'Asadmin Commands List').splitlines() if line.strip()]
    commands = [c.strip('*`-:') for c in commands]
    found = [c for c in commands if c and c.lower() in said]
    if found:
        reply['REQUEST_ASADMIN_DOC'] = found
    endpoints = [line.split()[0] for line in section(prompt, 'Domain Monitoring Endpoints').splitlines() if line.strip()]
    found = [e for e in endpoints if e.lower() in lower or e.lower().replace('/monitoring', '', 1) in lower]
    if found:
        reply['REQUEST_MONITORING_ENDPOINT'] = found
    mbeans = [line.strip() for line in section(prompt, 'JMX MBeans').splitlines() if line.strip()]
    found = [m for m in mbeans if m.lower() in lower]
    if found:
        reply['REQUEST_JMX_MBEAN'] = found
    if 'domain.xml' in lower:
        reply['REQUEST_DOMAIN_XML'] = True
    if re.search(r'\blogs?\b', lower):
        reply['REQUEST_SERVER_LOG'] = True
    if reply:
        return '```json\n' + json.dumps(reply, indent=2) + '\n```'
    return 'Nothing listed matches "%s".' % user


def asadmin_reply(prompt):
    docs = section(prompt, 'AsAdmin Commands Full documantation').strip()
    app = re.search(r'\*\*Project Info:\*\* appname=(.*)', prompt)
    command = docs.split('\n', 1)[0].strip() if docs else 'version'
    if app and app.group(1).strip():
        command += ' ' + app.group(1).strip()
    return '```shell\nasadmin ' + command + '\n```'


def text_reply(message, earlier):
    if '**User Input:**' in message and '**Asadmin Commands List:**' in message:
        return index_reply(message)
    if 'Build asadmin command based on provided docs' in message:
        return asadmin_reply(message)
    return 'Stand-in answer (after %d earlier messages) to: %s' % (earlier, message)


def tool_call(tools, message):
    said = words(message)

    def score(tool):
        # Words of the name count before words of the description.
        function = tool['function']
        return len(said & words(function['name'])), len(said & words(function.get('description', '')))

    best = max(tools, key=score)
    if score(best) == (0, 0):
        return None
    best = best['function']
    quoted_text = r'"([^"]*)"|(?<![A-Za-z])\'([^\']*)\''
    quoted = [a + b for a, b in re.findall(quoted_text, message)]
    numbers = re.findall(r'-?\b\d+\b', re.sub(quoted_text, ' ', message))
    arguments = {}
    for name, schema in best.get('parameters', {}).get('properties', {}).items():
        kind = schema.get('type')
        if kind == 'integer' and numbers:
            arguments[name] = int(numbers.pop(0))
        elif kind == 'number' and numbers:
            arguments[name] = float(numbers.pop(0))
        elif kind == 'string':
            arguments[name] = quoted.pop(0) if quoted else ''
        elif kind == 'array' and quoted:
            arguments[name], quoted = quoted, []
        elif kind == 'boolean':
            arguments[name] = 'true' in message.lower().split()
    missing = [name for name in best.get('parameters', {}).get('required', []) if name not in arguments]
    if missing:
        return 'To call %s I need: %s.' % (best['name'], ', '.join(missing))
    return {'id': 'call_%d' % int(time.time() * 1000), 'type': 'function',
            'function': {'name': best['name'], 'arguments': json.dumps(arguments)}}


def decide(request):
    messages = request.get('messages', [])
    newest = messages[-1] if messages else {'role': 'user', 'content': ''}
    if newest.get('role') == 'tool':
        asked = [content_text(m) for m in messages if m.get('role') == 'user'][-1:] or ['']
        return {'role': 'assistant', 'content': 'Asked "%s", the tool answered:\n%s' % (asked[0], content_text(newest))}
    call = tool_call(request['tools'], content_text(newest)) if request.get('tools') and newest.get('role') == 'user' else None
    if isinstance(call, str):
        return {'role': 'assistant', 'content': call}
    if call:
        return {'role': 'assistant', 'content': None, 'tool_calls': [call]}
    return {'role': 'assistant', 'content': text_reply(content_text(newest), len(messages) - 1)}


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def do_POST(self):
        if not self.path.rstrip('/').endswith('/chat/completions'):
            self.send_error(404)
            return
        request = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))) or b'{}')
        message = decide(request)
        finish = 'tool_calls' if message.get('tool_calls') else 'stop'
        base = {'id': 'chatcmpl-%d' % int(time.time() * 1000), 'created': int(time.time()),
                'model': request.get('model', 'stand-in')}
        usage = {'prompt_tokens': 0, 'completion_tokens': 0, 'total_tokens': 0}
        if not request.get('stream'):
            body = dict(base, object='chat.completion', usage=usage,
                        choices=[{'index': 0, 'message': message, 'finish_reason': finish}])
            self.send(200, 'application/json', json.dumps(body).encode())
            return
        chunks = []
        if message.get('tool_calls'):
            call = message['tool_calls'][0]
            chunks.append({'role': 'assistant', 'tool_calls': [dict(call, index=0)]})
        else:
            text = message['content']
            chunks += [{'role': 'assistant', 'content': text[i:i + 20]} for i in range(0, len(text), 20)]
        events = [dict(base, object='chat.completion.chunk',
                       choices=[{'index': 0, 'delta': delta, 'finish_reason': None}]) for delta in chunks]
        events.append(dict(base, object='chat.completion.chunk', usage=usage,
                           choices=[{'index': 0, 'delta': {}, 'finish_reason': finish}]))
        payload = ''.join('data: %s\n\n' % json.dumps(e) for e in events) + 'data: [DONE]\n\n'
        self.send(200, 'text/event-stream', payload.encode())

    def send(self, status, content_type, body):
        self.send_response(status)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8090
    ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
