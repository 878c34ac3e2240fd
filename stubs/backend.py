#!/usr/bin/env python3
"""Stand-in for the gym app's REST backend (.../api/) and its debug server (.../debug/).

The real servers can't be had here. This one serves the endpoints the app calls (see the README),
keeps everything it is sent in memory, stores uploaded files and serves them back from
uploads/fx1/<name>, and computes each answer from what it holds. It starts from
backend-data.json beside it (the admin account and a trainer) and listens on 127.0.0.1 only.

Usage: python3 stubs/backend.py [port]   (default 8080)
"""
import datetime
import json
import mimetypes
import os
import sys
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

PAGE_SIZE = 10
LOCK = threading.Lock()

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'backend-data.json')) as f:
    DB = json.load(f)
for table in ('members', 'packages', 'orders', 'healths', 'exercises', 'dietplans', 'notices', 'books', 'pages'):
    DB.setdefault(table, [])
FILES = {}
NEXT_ID = [100]


def today():
    return datetime.date.today().isoformat()


def new_id():
    NEXT_ID[0] += 1
    return str(NEXT_ID[0])


def find(table, id_, key='id'):
    return next((r for r in DB[table] if r[key] == id_), None)


def page_of(rows, p):
    size = int(p.get('items_per_page') or PAGE_SIZE)
    page = int(p.get('page') or 1)
    return rows[(page - 1) * size:page * size]


def newest_first(rows):
    return sorted(rows, key=lambda r: (r['created_on'], int(r['id'])), reverse=True)


def user_json(u, with_password=False):
    if u is None:
        return None
    out = {k: v for k, v in u.items() if k != 'password'}
    if with_password:
        out['password'] = u['password']
    return out


def member_json(m):
    return {
        'membership_code': m['membership_code'],
        'info': user_json(find('users', m['user_id'])),
        'package_name': m.get('package_name'),
        'package_expires_on': m.get('package_expires_on'),
        'trainer': user_json(find('users', m.get('trainer_id'))),
        'pt_expires_on': m.get('pt_expires_on'),
    }


def ok(message=None, **extra):
    out = {'result': True}
    if message:
        out['message'] = message
    out.update(extra)
    return out


def fail(message):
    return {'result': False, 'message': message}


def missing(p, *names):
    for name in names:
        if not str(p.get(name) or '').strip():
            return fail(name.replace('_', ' ').capitalize() + ' is required')
    return None


def save_upload(p, name, record, field):
    """Keeps an uploaded file under a new name and records that name; no file keeps the old one."""
    upload = p.get(name)
    if isinstance(upload, tuple):
        filename, data = upload
        stored = uuid.uuid4().hex + os.path.splitext(filename)[1].lower()
        FILES[stored] = data
        record[field] = stored


USER_FIELDS = ('first_name', 'last_name', 'mobile', 'address', 'dob', 'gender', 'height')


def set_user_fields(u, p):
    for k in USER_FIELDS:
        if k in p:
            u[k] = p[k]
    save_upload(p, 'photo', u, 'photo')


def new_user(p, role):
    u = {'id': new_id(), 'role': role, 'photo': '', 'weight': str(p.get('weight') or '0'), 'password': '',
         'created_on': today()}
    for k in USER_FIELDS:
        u[k] = p.get(k, None if k == 'dob' else '')
    set_user_fields(u, p)
    DB['users'].append(u)
    return u


def add_days(date, days):
    return (datetime.date.fromisoformat(date) + datetime.timedelta(days=int(days or 0))).isoformat()


# ---- endpoints: each takes the parameters and the path's tail, and returns the answer -------------

def login(p, _):
    password, role = p.get('password', ''), p.get('role', '')
    if role == 'member':
        m = find('members', password, 'membership_code')
        return ok(user=member_json(m)) if m and password else fail('Password did not match')
    u = next((u for u in DB['users'] if u['role'] == role and u['password'] == password and password), None)
    return ok(user={'info': user_json(u)}) if u else fail('Password did not match')


def members(p, _):
    rows = list(DB['members'])
    search = p.get('search', '').lower()
    if search:
        def text(m):
            u = find('users', m['user_id'])
            return ' '.join([u['first_name'], u['last_name'], u['mobile'], m['membership_code']]).lower()
        rows = [m for m in rows if search in text(m)]
    if p.get('upcoming'):
        month = '%d-%02d' % (datetime.date.today().year, int(p['upcoming']))
        rows = [m for m in rows if (m.get('package_expires_on') or '').startswith(month)]
    if 'expired' in p:
        rows = [m for m in rows if m.get('package_expires_on') and m['package_expires_on'] < today()]
    descending = p.get('order_by_type', 'DESC').upper() == 'DESC'
    if p.get('order_by') == 'expiry':
        rows.sort(key=lambda m: m.get('package_expires_on') or '', reverse=descending)
    else:
        rows.sort(key=lambda m: (find('users', m['user_id'])['created_on'], int(m['user_id'])), reverse=descending)
    return ok(members=[member_json(m) for m in page_of(rows, p)])


def member(p, user_id):
    m = find('members', user_id, 'user_id')
    return ok(member=member_json(m)) if m else fail('Member not found')


def member_new(p, _):
    error = missing(p, 'first_name', 'last_name', 'membership_code')
    if error:
        return error
    if find('members', p['membership_code'], 'membership_code'):
        return fail('Membership code is already taken')
    u = new_user(p, 'member')
    m = {'user_id': u['id'], 'membership_code': p['membership_code']}
    DB['members'].append(m)
    return ok('Member added successfully', member=member_json(m))


def member_update(p, _):
    m = find('members', p.get('user_id'), 'user_id')
    if not m:
        return fail('Member not found')
    error = missing(p, 'first_name', 'last_name', 'membership_code')
    if error:
        return error
    set_user_fields(find('users', m['user_id']), p)
    m['membership_code'] = p['membership_code']
    return ok('Member updated successfully')


def user_of_role(role):
    def get(p, id_):
        u = find('users', id_)
        return ok(user=user_json(u)) if u and u['role'] == role else fail(role.capitalize() + ' not found')
    return get


def trainers(p, _):
    rows = newest_first([u for u in DB['users'] if u['role'] == 'trainer'])
    return ok(users=[user_json(u, True) for u in page_of(rows, p)])


def trainer_new(p, _):
    error = missing(p, 'first_name', 'last_name', 'pin')
    if error:
        return error
    u = new_user(p, 'trainer')
    u['password'] = p['pin']
    return ok('Trainer added successfully')


def profile_update(role, secret, message):
    """trainer/update and admin/update: the profile fields, and a new PIN or password when one is sent."""
    def update(p, _):
        u = find('users', p.get('user_id'))
        if not u or u['role'] != role:
            return fail(role.capitalize() + ' not found')
        set_user_fields(u, p)
        if p.get(secret):
            u['password'] = p[secret]
        return ok(message)
    return update


def user_delete(p, _):
    u = find('users', p.get('id'))
    if not u or u['role'] != p.get('type'):
        return fail('User not found')
    DB['users'].remove(u)
    DB['members'] = [m for m in DB['members'] if m['user_id'] != u['id']]
    return ok('User deleted successfully')


def packages(p, _):
    return ok(packages=sorted(DB['packages'], key=lambda r: int(r['id'])))


def package_save(p, _):
    error = missing(p, 'name', 'type', 'duration', 'price')
    if error:
        return error
    if p.get('id'):
        plan = find('packages', p['id'])
        if not plan:
            return fail('Package not found')
    else:
        # Packages are numbered on their own from 1: the app never offers package 1 for sale.
        plan = {'id': str(max((int(r['id']) for r in DB['packages']), default=0) + 1)}
        DB['packages'].append(plan)
    plan.update({k: p[k] for k in ('name', 'type', 'duration', 'price')})
    return ok('Package saved successfully')


def order_new(p, _):
    m = find('members', p.get('user_id'), 'user_id')
    plan = find('packages', p.get('package_id'))
    if not m or not plan:
        return fail('Member or package not found')
    start = p.get('start_date') or today()
    expires = add_days(start, plan['duration'])
    if plan['type'] == 'personal_training':
        if not find('users', p.get('trainer_id')):
            return fail('Trainer not found')
        m['trainer_id'], m['pt_expires_on'] = p['trainer_id'], expires
    elif plan['type'] == 'membership':
        m['package_name'], m['package_expires_on'] = plan['name'], expires
    DB['orders'].append({'id': new_id(), 'user_id': m['user_id'], 'package_id': plan['id'], 'name': plan['name'],
                         'price': plan['price'], 'total': plan['price'], 'mode': p.get('mode', ''),
                         'created_on': today()})
    return ok('Order placed successfully')


def orders(p, user_id):
    return ok(orders=page_of(newest_first([o for o in DB['orders'] if o['user_id'] == user_id]), p))


def order_update(p, _):
    o = find('orders', p.get('id'))
    if not o:
        return fail('Order not found')
    error = missing(p, 'name', 'price', 'created_on')
    if error:
        return error
    o.update(name=p['name'], price=p['price'], total=p['price'], created_on=p['created_on'])
    return ok('Order updated successfully')


def follow_newest_weight(user_id):
    rows = newest_first([h for h in DB['healths'] if h['user_id'] == user_id])
    if rows:
        find('users', user_id)['weight'] = rows[0]['weight']


def healths(p, user_id):
    return ok(healths=page_of(newest_first([h for h in DB['healths'] if h['user_id'] == user_id]), p))


def health_save(p, _):
    error = missing(p, 'weight')
    if error:
        return error
    if p.get('id'):
        h = find('healths', p['id'])
        if not h:
            return fail('Weight log not found')
    else:
        if not find('users', p.get('user_id')):
            return fail('Member not found')
        h = {'id': new_id(), 'user_id': p['user_id'], 'created_on': today()}
        DB['healths'].append(h)
    h.update(weight=p['weight'], height=p.get('height', h.get('height', '')))
    follow_newest_weight(h['user_id'])
    return ok('Weight saved successfully')


def saver(table, fields, required, upload=None, owner=None):
    """new and update for a table: update when an id is sent, else a new record."""
    def save(p, _):
        error = missing(p, *required)
        if error:
            return error
        if p.get('id'):
            r = find(table, p['id'])
            if not r:
                return fail('Not found')
        elif upload == 'photo' and not isinstance(p.get('photo'), tuple):
            return fail('Image is required')
        else:
            r = {'id': new_id(), 'created_on': today()}
            if owner:
                r[owner] = p.get(owner, '')
            if table == 'dietplans':
                r.update(createdOn=r.pop('created_on'), content='', photo='')
            DB[table].append(r)
        for k in fields:
            if k in p:
                r[k] = int(p[k] or 0) if k == 'calories' else float(p[k] or 0) if k == 'amount' else p[k]
        if upload:
            save_upload(p, upload, r, upload)
        if table == 'dietplans':
            r['updatedOn'] = today()
        return ok('Saved successfully')
    return save


def deleter(table):
    def delete(p, _):
        r = find(table, p.get('id'))
        if not r:
            return fail('Not found')
        DB[table].remove(r)
        return ok('Deleted successfully')
    return delete


def lister(table, key, owner=None, paged=True):
    def get(p, owner_id):
        rows = [r for r in DB[table] if owner is None or r.get(owner) == owner_id]
        rows = sorted(rows, key=lambda r: int(r['id']), reverse=True)
        return ok(**{key: page_of(rows, p) if paged else rows})
    return get


API = {
    ('POST', 'login'): login,
    ('GET', 'members'): members,
    ('GET', 'member'): member,
    ('POST', 'member/new'): member_new,
    ('POST', 'member/update'): member_update,
    ('GET', 'trainers'): trainers,
    ('GET', 'trainer'): user_of_role('trainer'),
    ('GET', 'admin'): user_of_role('admin'),
    ('POST', 'trainer/new'): trainer_new,
    ('POST', 'trainer/update'): profile_update('trainer', 'pin', 'Trainer updated successfully'),
    ('POST', 'admin/update'): profile_update('admin', 'password', 'Profile updated successfully'),
    ('POST', 'user/delete'): user_delete,
    ('GET', 'packages'): packages,
    ('POST', 'package/new'): package_save,
    ('POST', 'package/update'): package_save,
    ('POST', 'order/new'): order_new,
    ('GET', 'orders'): orders,
    ('POST', 'order/update'): order_update,
    ('GET', 'healths'): healths,
    ('POST', 'health/new'): health_save,
    ('POST', 'health/update'): health_save,
    ('GET', 'exercises'): lister('exercises', 'exercises', 'user_id'),
    ('POST', 'exercise/new'): saver('exercises', ('title',), ('title',), 'photo', 'user_id'),
    ('POST', 'exercise/update'): saver('exercises', ('title',), ('title',), 'photo'),
    ('GET', 'dietplans'): lister('dietplans', 'dietPlans'),
    ('POST', 'dietplan/new'): saver('dietplans', ('title', 'calories'), ('title',), 'photo'),
    ('POST', 'dietplan/update'): saver('dietplans', ('title', 'calories'), ('title',), 'photo'),
    ('GET', 'notices'): lister('notices', 'notices'),
    ('POST', 'notice/new'): saver('notices', ('title', 'message'), ('title', 'message'), 'file', 'user_id'),
    ('POST', 'notice/update'): saver('notices', ('title', 'message'), ('title', 'message'), 'file'),
    ('GET', 'books'): lister('books', 'books', 'user_id'),
    ('POST', 'book/new'): saver('books', ('title', 'description'), ('title',), owner='user_id'),
    ('POST', 'book/update'): saver('books', ('title', 'description'), ('title',)),
    ('GET', 'pages'): lister('pages', 'pages', 'book_id', paged=False),
    ('POST', 'page/new'): saver('pages', ('title', 'description', 'amount'), ('title', 'amount'), owner='book_id'),
    ('POST', 'page/update'): saver('pages', ('title', 'description', 'amount'), ('title', 'amount')),
}
for table in ('package', 'order', 'exercise', 'dietplan', 'notice', 'book', 'page'):
    API[('POST', table + '/delete')] = deleter(table + 's')


def parse_multipart(body, content_type):
    boundary = content_type.split('boundary=')[1].split(';')[0].strip('"').encode()
    params = {}
    for part in body.split(b'--' + boundary)[1:-1]:
        # Each part is CRLF, its headers, a blank line, its data, CRLF.
        head, _, data = part[2:].partition(b'\r\n\r\n')
        data = data[:-2]
        disposition = next(l for l in head.decode().split('\r\n') if l.lower().startswith('content-disposition'))
        fields = dict(x.strip().split('=', 1) for x in disposition.split(';')[1:])
        name = fields['name'].strip('"')
        if 'filename' in fields:
            params[name] = (fields['filename'].strip('"'), data)
        else:
            params[name] = data.decode('utf-8')
    return params


class Handler(BaseHTTPRequestHandler):

    def do_GET(self):
        url = urlparse(self.path)
        self.answer('GET', url.path, {k: v[-1] for k, v in parse_qs(url.query).items()})

    def do_POST(self):
        url = urlparse(self.path)
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        content_type = self.headers.get('Content-Type', '')
        if content_type.startswith('multipart/form-data'):
            params = parse_multipart(body, content_type)
        else:
            params = {k: v[-1] for k, v in parse_qs(body.decode('utf-8'), keep_blank_values=True).items()}
        params.update({k: v[-1] for k, v in parse_qs(url.query).items()})
        self.answer('POST', url.path, params)

    def answer(self, method, path, params):
        if path.startswith('/debug/'):
            if path == '/debug/debug.php':
                print('DEBUG ' + json.dumps(params, sort_keys=True), flush=True)
                return self.send_json(200, ok())
            return self.send_json(404, fail('Not found'))
        rel = path[len('/api/'):] if path.startswith('/api/') else None
        if rel and rel.startswith('uploads/fx1/') and method == 'GET':
            data = FILES.get(rel[len('uploads/fx1/'):])
            if data is None:
                return self.send_json(404, fail('Not found'))
            self.send_response(200)
            self.send_header('Content-Type', mimetypes.guess_type(rel)[0] or 'application/octet-stream')
            self.send_header('Content-Length', str(len(data)))
            self.end_headers()
            self.wfile.write(data)
            return
        handler, tail = None, ''
        if rel is not None:
            handler = API.get((method, rel))
            if handler is None and '/' in rel:
                head, tail = rel.rsplit('/', 1)
                handler = API.get((method, head))
        if handler is None:
            return self.send_json(404, fail('Not found'))
        with LOCK:
            self.send_json(200, handler(params, tail))

    def send_json(self, status, data):
        body = json.dumps(data).encode()
        self.send_response(status)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *args):
        print('%s %s' % (self.command, self.path), flush=True)


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    print('backend stand-in on http://127.0.0.1:%d/api/' % port, flush=True)
    server.serve_forever()
