# Stand-in for the IPTV panel: config.php, player_api.php and get.php answered from panel.json.
# python3 stubs/panel.py PORT; "http://SELF" in the data becomes this server's own address.
import base64, json, os, sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import urlparse, parse_qs

D = json.load(open(os.path.join(os.path.dirname(__file__), 'panel.json')))
b64 = lambda s: base64.b64encode(s.encode()).decode()


def m3u(me, q):
    out = '#EXTM3U\n'
    for kind, path in ('live', 'live'), ('vod', 'movie'):
        cats = {c['category_id']: c['category_name'] for c in D['get_%s_categories' % kind]}
        for s in D['get_%s_streams' % kind]:
            out += '#EXTINF:-1 group-title="%s",%s\n%s/%s/%s/%s/%s.%s\n' % (cats[s['category_id']], s['name'], me, path,
                q['username'], q['password'], s['stream_id'], s.get('container_extension', 'ts'))
    return out


class H(BaseHTTPRequestHandler):
    def do_GET(self):
        u = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(u.query).items()}
        a = q.get('action')
        me = 'http://' + self.headers['Host']
        user = [x for x in D['users'] if (x['username'], x['password']) == (q.get('username'), q.get('password'))]
        if u.path == '/painel/config.php': out = D['config']
        elif not user: out = {'user_info': {'auth': 0}}
        elif u.path == '/get.php': out = m3u(me, q)
        elif a == 'get_series_info': out = D[a][q['series_id']]
        elif a == 'get_short_epg': out = {'epg_listings': [dict(e, title=b64(e['title']), description=b64(e['description'])) for e in D[a].get(q['stream_id'], [])]}
        elif a: out = D[a]
        else: out = {'user_info': dict(user[0], auth=1)}
        self.send_response(200)
        self.end_headers()
        self.wfile.write((out if type(out) is str else json.dumps(out)).replace('http://SELF', me).encode())


HTTPServer(('127.0.0.1', int(sys.argv[1])), H).serve_forever()
