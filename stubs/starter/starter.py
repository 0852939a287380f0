#!/usr/bin/env python3
"""Stand-in for the Payara project starter service (PAYARA_AI_STARTER_URL=http://localhost:PORT).
GET /resources/version?jakartaEEVersion=V answers the versions listed for V in versions.json beside
this script (404 for an unknown V). POST /resources/starter takes the project configuration as JSON
and answers the zip of a minimal Maven project built from it (groupId, artifactId, version, package,
payaraVersion, jakartaEEVersion, javaVersion, platform, contextRoot); HTTP 400 without payaraVersion.
Usage: starter.py [port]   (default 8092, localhost only)
"""
import io
import json
import os
import sys
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

VERSIONS = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'versions.json')

POM = """<?xml version="1.0" encoding="UTF-8"?>
<project xmlns="http://maven.apache.org/POM/4.0.0">
    <modelVersion>4.0.0</modelVersion>
    <groupId>{groupId}</groupId>
    <artifactId>{artifactId}</artifactId>
    <version>{version}</version>
    <packaging>war</packaging>
    <properties>
        <maven.compiler.release>{javaVersion}</maven.compiler.release>
        <project.build.sourceEncoding>UTF-8</project.build.sourceEncoding>
        <payara.version>{payaraVersion}</payara.version>
        <payara.platform>{platform}</payara.platform>
    </properties>
    <dependencies>
        <dependency>
            <groupId>{apiGroup}</groupId>
            <artifactId>{apiArtifact}</artifactId>
            <version>{apiVersion}</version>
            <scope>provided</scope>
        </dependency>
    </dependencies>
    <build>
        <finalName>{artifactId}</finalName>
        <plugins>
            <plugin>
                <groupId>org.apache.maven.plugins</groupId>
                <artifactId>maven-compiler-plugin</artifactId>
                <version>3.13.0</version>
            </plugin>
            <plugin>
                <groupId>org.apache.maven.plugins</groupId>
                <artifactId>maven-war-plugin</artifactId>
                <version>3.4.0</version>
            </plugin>
        </plugins>
    </build>
</project>
"""

APPLICATION = """package {package};

import {ns}.ws.rs.ApplicationPath;
import {ns}.ws.rs.core.Application;

@ApplicationPath("{contextRoot}")
public class RestApplication extends Application {{
}}
"""

RESOURCE = """package {package};

import {ns}.ws.rs.GET;
import {ns}.ws.rs.Path;
import {ns}.ws.rs.Produces;

@Path("hello")
public class HelloResource {{

    @GET
    @Produces("text/plain")
    public String hello() {{
        return "Hello from {artifactId}";
    }}
}}
"""


def project_zip(config):
    c = {'groupId': 'fish.payara', 'artifactId': 'payara-app', 'version': '0.1-SNAPSHOT', 'package': 'fish.payara',
         'jakartaEEVersion': '10', 'javaVersion': '17', 'platform': 'server', 'contextRoot': '/'}
    c.update({k: str(v) for k, v in config.items() if v not in (None, '')})
    javax = c['jakartaEEVersion'] == '8'
    c.update(ns='javax' if javax else 'jakarta',
             apiGroup='jakarta.platform', apiArtifact='jakarta.jakartaee-api',
             apiVersion={'8': '8.0.0', '9': '9.0.0', '9.1': '9.1.0', '11': '11.0.0'}.get(c['jakartaEEVersion'], '10.0.0'))
    if c['contextRoot'] == '/':
        c['contextRoot'] = 'api'
    folder = 'src/main/java/' + c['package'].replace('.', '/')
    buffer = io.BytesIO()
    with zipfile.ZipFile(buffer, 'w') as z:
        z.writestr('pom.xml', POM.format(**c))
        z.writestr(folder + '/RestApplication.java', APPLICATION.format(**c))
        z.writestr(folder + '/HelloResource.java', RESOURCE.format(**c))
        z.writestr('README.md', '# %s\n\nGenerated for Payara %s %s, Jakarta EE %s.\n'
                   % (c['artifactId'], c['platform'], c['payaraVersion'], c['jakartaEEVersion']))
    return buffer.getvalue()


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        if url.path.rstrip('/') != '/resources/version':
            return self.send(404, 'text/plain', b'Not Found')
        wanted = parse_qs(url.query).get('jakartaEEVersion', [''])[0]
        with open(VERSIONS) as f:
            versions = json.load(f)
        if wanted not in versions:
            return self.send(404, 'text/plain', ('No Payara versions for Jakarta EE ' + wanted).encode())
        self.send(200, 'application/json', json.dumps(versions[wanted]).encode())

    def do_POST(self):
        if urlparse(self.path).path.rstrip('/') != '/resources/starter':
            return self.send(404, 'text/plain', b'Not Found')
        try:
            config = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))) or b'{}')
        except ValueError as e:
            return self.send(400, 'text/plain', ('Malformed configuration: %s' % e).encode())
        if not config.get('payaraVersion'):
            return self.send(400, 'text/plain', b'payaraVersion is required')
        self.send(200, 'application/octet-stream', project_zip(config))

    def send(self, status, content_type, body):
        self.send_response(status)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


if __name__ == '__main__':
    ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1]) if len(sys.argv) > 1 else 8092), Handler).serve_forever()
