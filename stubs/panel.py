# Stand-in for the IPTV panel (config.php, player_api.php, get.php) answering from panel.json; http://SELF is its own address.
import base64, json, sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import urlparse, parse_qs

D = json.load(open(sys.path[0] + '/panel.json'))


def answer(path, q):
    if path == '/painel/config.php': return D['config']
    user = [u for u in D['users'] if (u['username'], u['password']) == (q.get('username'), q.get('password'))]
    if not user: return {'user_info': {'auth': 0}}
    a = q.get('action')
    if path == '/get.php':
        m = '#EXTM3U\n'
        for kind, p in ('live', 'live'), ('vod', 'movie'):
            cat = {c['category_id']: c['category_name'] for c in D['get_%s_categories' % kind]}
            for s in D['get_%s_streams' % kind]:
                m += '#EXTINF:-1 group-title="%s",%s\nhttp://SELF/%s/%s/%s/%s.%s\n' % (
                    cat[s['category_id']], s['name'], p, q['username'], q['password'], s['stream_id'], s.get('container_extension', 'ts'))
        return m
    if a == 'get_series_info': return D[a][q['series_id']]
    if a == 'get_short_epg': return {'epg_listings': [{**e, **{k: base64.b64encode(e[k].encode()).decode() for k in ('title', 'description')}} for e in D[a].get(q['stream_id'], [])]}
    return D[a] if a else {'user_info': dict(user[0], auth=1)}


class H(BaseHTTPRequestHandler):
    def do_GET(self):
        u = urlparse(self.path)
        out = answer(u.path, {k: v[0] for k, v in parse_qs(u.query).items()})
        self.send_response(200)
        self.end_headers()
        self.wfile.write((out if type(out) is str else json.dumps(out)).replace('http://SELF', 'http://' + self.headers['Host']).encode())


server = HTTPServer(('127.0.0.1', int(sys.argv[1])), H)
print(server.server_port, flush=True)
server.serve_forever()
