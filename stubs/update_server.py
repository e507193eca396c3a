#!/usr/bin/env python3
"""Stand-in for the update server app.yunso.example, which can't be had here: an HTTP server on
127.0.0.1 that serves the files of this folder by the path of each request. The app reaches it
through the JVM's proxy settings (http.proxyHost, http.proxyPort), so a request names the whole
address; only its path is read.
Usage: python3 stubs/update_server.py PORT"""
import functools, http.server, os, sys, urllib.parse


class Handler(http.server.SimpleHTTPRequestHandler):
    def translate_path(self, path):
        return super().translate_path(urllib.parse.urlsplit(path).path)


folder = os.path.dirname(os.path.abspath(__file__))
http.server.ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])),
                                functools.partial(Handler, directory=folder)).serve_forever()
