# Stand-in for the IPTV panel (config.php, player_api.php, get.php), answering from panel.json.
# Usage: python3 stubs/panel.py PORT. "http://SELF" in the data becomes this server's own address.
import base64, json, os, sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import urlparse, parse_qs

D = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'panel.json')))


class H(BaseHTTPRequestHandler):
    def do_GET(self):
        u = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(u.query).items()}
        me = 'http://' + self.headers['Host']
        user = next((x for x in D['users'] if x['username'] == q.get('username') and x['password'] == q.get('password')), None)
        a = q.get('action')
        if u.path == '/painel/config.php':
            out = D['config']
        elif not user:
            out = {'user_info': {'auth': 0}}
        elif u.path == '/get.php':
            out = m3u(me, q['username'], q['password'])
        elif a == 'get_series_info':
            out = D[a][q['series_id']]
        elif a == 'get_short_epg':
            b = lambda s: base64.b64encode(s.encode()).decode()
            out = {'epg_listings': [dict(e, title=b(e['title']), description=b(e['description'])) for e in D[a].get(q['stream_id'], [])]}
        elif a:
            out = D[a]
        else:
            out = {'user_info': dict(user, auth=1)}
        body = (out if isinstance(out, str) else json.dumps(out)).replace('http://SELF', me).encode()
        self.send_response(200)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def m3u(me, un, pw):
    lines = ['#EXTM3U']
    for kind, path in (('live', 'live'), ('vod', 'movie')):
        groups = {c['category_id']: c['category_name'] for c in D['get_%s_categories' % kind]}
        for s in D['get_%s_streams' % kind]:
            lines += ['#EXTINF:-1 tvg-logo="%s" group-title="%s",%s' % (s.get('stream_icon', ''), groups[s['category_id']], s['name']),
                      '%s/%s/%s/%s/%s.%s' % (me, path, un, pw, s['stream_id'], s.get('container_extension', 'ts'))]
    for s in D['get_series']:
        for season, eps in D['get_series_info'][str(s['series_id'])]['episodes'].items():
            for e in eps:
                lines += ['#EXTINF:-1 tvg-logo="%s" group-title="%s",%s' % (s['cover'], s['name'], e['title']),
                          '%s/series/%s/%s/%s.%s' % (me, un, pw, e['id'], e['container_extension'])]
    return '\n'.join(lines) + '\n'


HTTPServer(('127.0.0.1', int(sys.argv[1])), H).serve_forever()
