"""Runs every step of a fused group in this process, one thread per step.

argv[1] is the input directory with group.json, manifest.json and the external input streams.
Internal outputs feed the consuming step's input; selected outputs go to stdout as frames
relabelled with their group port, beside task_state and task_metric events.
"""
import base64
import importlib
import importlib.util
import json
import os
import queue
import struct
import subprocess
import sys
import threading
import traceback

import pyarrow as pa
import pyarrow.ipc as ipc

directory = sys.argv[1]
# Frames keep the real stdout; anything else written to stdout, by steps or their children, goes
# to stderr.
protocol = os.fdopen(os.dup(1), 'wb')
os.dup2(2, 1)

spec = importlib.util.spec_from_file_location(
    'xstream_operator', os.path.join(directory, 'group-sdk.py'), submodule_search_locations=[directory])
sdk = importlib.util.module_from_spec(spec)
sys.modules['xstream_operator'] = sdk
spec.loader.exec_module(sdk)

with open(os.path.join(directory, 'group.json'), 'rb') as f:
    group = json.load(f)
steps = group['steps']
selected = {(v['task'], v['port']): label for label, v in group['outputs'].items()}
lock = threading.Lock()
pending_lock = threading.Lock()
failure = []
record_ports = set()
# Set once every selected output has written its start frame; their data and end frames wait on it.
headers = threading.Event()
pending = [len(selected)]
if not selected:
    headers.set()


def write(header, data=b''):
    meta = json.dumps(header, separators=(',', ':')).encode()
    if len(meta) > 65536 or len(data) > 8 * 1024 * 1024:
        raise ValueError('operator frame exceeds limits')
    with lock:
        protocol.write(struct.pack('>II', len(meta), len(data)) + meta + data)
        protocol.flush()


def state(task, value):
    write({'type': 'task_state', 'task': task, 'state': value, 'runtime_pid': os.getpid()})


def observe(task, direction, port, header, data):
    n = {'type': 'task_metric', 'task': task, 'direction': direction, 'port': port,
         'phase': header['type'], 'payload_bytes': len(data)}
    # A port counts as a records port once its start frame declares that representation.
    if 'representation' in header:
        n['representation'] = header['representation']
        if header['representation'] == 'records':
            record_ports.add((task, direction, port))
    write(n)


def batch_metric(task, direction, port, batch):
    n = {'type': 'task_metric', 'task': task, 'direction': direction, 'port': port,
         'phase': 'data', 'payload_bytes': batch.nbytes}
    if (task, direction, port) in record_ports:
        n['records'] = batch.num_rows
    write(n)


def active():
    if failure:
        raise failure[0]


def fail(error):
    # Only the first failure is raised.
    failure.append(error)


def wait(event):
    while not event.wait(0.1):
        active()


def schema(value):
    return ipc.read_schema(pa.py_buffer(base64.b64decode(value)))


def logical(s):
    # View metadata is left out when schemas are compared.
    meta = {k: v for k, v in (s.metadata or {}).items()
            if k not in (b'xstream.view', b'xstream.view.version', b'xstream.descriptor')}
    return s.with_metadata(meta)


def validate(contract, header):
    representation = header.get('representation', '')
    if representation not in contract.get('representations', []):
        raise ValueError('group port representation mismatch')
    # A declared cardinality is only satisfiable by the items representation.
    if 'cardinality' in contract and (representation != 'items' or
                                      header.get('structure', {}).get('cardinality') != contract['cardinality']):
        raise ValueError('Item cardinality mismatch')
    formats = contract.get('formats', [])
    if formats and header.get('format', '') not in formats:
        raise ValueError('group port format mismatch')
    if 'schema' in contract and not logical(schema(header.get('schema', ''))).equals(
            logical(schema(contract['schema'])), check_metadata=True):
        raise ValueError('group port schema mismatch')


class Link:
    """Hands one step's output batches to another step's input through a one-batch queue; None ends it."""

    def __init__(self, contract, task, port):
        self.contract = contract
        self.task = task
        self.port = port
        self.header = None
        self.schema = None
        self.ready = threading.Event()
        self.events = queue.Queue(1)
        self.closed = False

    def send_header(self, header, data):
        active()
        if header['type'] == 'start':
            validate(self.contract, header)
            if self.ready.is_set():
                raise ValueError('duplicate internal metadata')
            self.header = header
            self.schema = sdk.BYTES_SCHEMA if header['representation'] == 'bytes' else schema(header['schema'])
            self.ready.set()
        elif header['type'] == 'end':
            self.offer(None)
        else:
            raise ValueError('internal data must be Arrow batches')
        observe(self.task, 'inputs', self.port, header, data)

    def offer(self, value):
        while True:
            active()
            if self.closed:
                raise ValueError('internal stream closed')
            try:
                self.events.put(value, timeout=0.1)
                return
            except queue.Full:
                pass

    def send_batch(self, batch):
        if self.header is None:
            raise ValueError('batch before metadata')
        # Each batch keeps the fields of the header's schema.
        if not batch.schema.remove_metadata().equals(self.schema.remove_metadata(), check_metadata=True):
            raise ValueError('internal schema changed')
        batch_metric(self.task, 'inputs', self.port, batch)
        self.offer(batch)

    def read_next_batch(self):
        while True:
            active()
            if self.closed:
                raise ValueError('internal stream closed')
            try:
                value = self.events.get(timeout=0.1)
                break
            except queue.Empty:
                pass
        if value is None:
            raise StopIteration
        return value

    def close(self):
        self.closed = True


class Stream:
    """An external input: an Arrow stream file in the input directory."""

    def __init__(self, path):
        self.file = open(path, 'rb')
        try:
            self.reader = ipc.open_stream(self.file)
        except BaseException:
            self.file.close()
            raise
        self.schema = self.reader.schema

    def read_next_batch(self):
        return self.reader.read_next_batch()

    def close(self):
        self.file.close()


def load(index, step):
    # A .py artifact is loaded by path; a wheel is installed first; a ZIP is imported from.
    artifact = step['artifact']
    if artifact.endswith('.py'):
        sys.path.insert(0, os.path.dirname(artifact))
        s = importlib.util.spec_from_file_location('dacp_group_step_%d' % index, artifact)
        module = importlib.util.module_from_spec(s)
        sys.modules[s.name] = module
        s.loader.exec_module(module)
        return module
    if artifact.endswith('.whl'):
        target = '/tmp/dacp-group/%d' % index
        subprocess.run([sys.executable, '-m', 'pip', 'install', '--no-index', '--no-deps', '--no-compile',
                        '--target', target, artifact], check=True)
        sys.path.insert(0, target)
    else:
        sys.path.insert(0, artifact)
    return importlib.import_module(step['entrypoint'])


def run_step(step, process, external, by_target, by_source):
    task = step['id']
    inputs = {}
    for port, binding in step['bindings'].items():
        if 'task' in binding:
            link = by_target[(task, port)]
            wait(link.ready)
            inputs[port] = (link.header, lambda link=link: link)
        else:
            h = external[binding['port']]
            validate(step['inputs'][port], h)
            inputs[port] = (h, lambda h=h: Stream(os.path.join(directory, h['file'])))
    ports = set(step['outputs'])
    begun = set()
    ended = set()
    kinds = {}

    def emit(header, data):
        active()
        port = header['port']
        if header['type'] == 'start':
            if port in begun:
                raise ValueError('duplicate group start')
            # Only declared exported ports are constrained by the group contract.
            if port in ports:
                validate(step['outputs'][port], header)
            begun.add(port)
            kinds[port] = header['representation']
        elif header['type'] == 'end':
            if port not in begun or port in ended:
                raise ValueError('invalid group end')
            ended.add(port)
        else:
            raise ValueError('invalid group output event')
        observe(task, 'outputs', port, header, data)
        if (task, port) in by_source:
            by_source[(task, port)].send_header(header, data)
        label = selected.get((task, port))
        if label is not None:
            if header['type'] != 'start':
                wait(headers)
            write(dict(header, port=label), data)
            if header['type'] == 'start':
                with pending_lock:
                    pending[0] -= 1
                    if pending[0] == 0:
                        headers.set()

    def send(port, batch):
        active()
        if port not in begun or port in ended:
            raise ValueError('batch before metadata or after end')
        batch_metric(task, 'outputs', port, batch)
        if (task, port) in by_source:
            by_source[(task, port)].send_batch(batch)
        label = selected.get((task, port))
        if label is not None:
            wait(headers)
            # A bytes batch becomes one data frame per row; others one Arrow stream per batch.
            if kinds[port] == 'bytes':
                chunks = [value.as_py() for value in batch.column(0)]
            else:
                sink = pa.BufferOutputStream()
                with ipc.new_stream(sink, batch.schema) as writer:
                    writer.write_batch(batch)
                chunks = [sink.getvalue().to_pybytes()]
            for chunk in chunks:
                write({'type': 'data', 'port': label}, chunk)

    state(task, 'running')
    ctx = sdk.Context(step['params'], inputs, emit, send, active)
    try:
        process(ctx)
        ctx.finish()
    finally:
        ctx.close()
    # Every started port must have ended, and every declared output must have been started and ended.
    if ended != begun or not ports <= ended:
        raise ValueError('incomplete group output')
    state(task, 'succeeded')


def main():
    with open(os.path.join(directory, 'manifest.json'), 'rb') as f:
        external = {n['port']: n for n in json.load(f)}
    links = [((b['task'], b['port']), (s['id'], port, Link(s['inputs'][port], s['id'], port)))
             for s in steps for port, b in s['bindings'].items() if 'task' in b]
    # Each source port may feed only one target.
    if len({source for source, _ in links}) != len(links):
        raise ValueError('internal fan-out unsupported')
    by_source = {source: link for source, (_, _, link) in links}
    by_target = {(task, port): link for _, (task, port, link) in links}
    processes = {s['id']: load(i, s).process for i, s in enumerate(steps)}

    def body(step):
        # Any error in a step stops the whole group.
        try:
            run_step(step, processes[step['id']], external, by_target, by_source)
        except BaseException as error:
            fail(error)

    threads = [threading.Thread(target=body, args=(s,), name='dacp-in-process', daemon=True) for s in steps]
    for t in threads:
        t.start()
    for t in threads:
        while t.is_alive():
            active()
            t.join(0.1)
    active()


try:
    main()
    protocol.flush()
    sys.stdout.flush()
except BaseException:
    traceback.print_exc()
    sys.stderr.flush()
    # Exiting at once ends the process even while steps are blocked in reads.
    os._exit(1)
os._exit(0)
