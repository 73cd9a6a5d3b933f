"""Structure inference for Python operators: the JSON wire values and the infer protocols.

Requests and results use the JSON shapes of StructureInference. The inference method is called as
method(inputs, params) with the request's descriptors as dicts and returns result(...); the preview
method, if any, is called as preview(inputs, params, limits) and returns wire-form samples by port.
"""
import base64
import json
import os
import struct
import sys

MAX_BYTES = 1 << 20


def descriptor(representations, formats=(), schema=None, certainty='unknown', structure=None, sample=None):
    """One port's descriptor; schema is a pyarrow Schema or its Base64 IPC message."""
    value = {
        'representations': sorted(set(representations)),
        'formats': sorted(set(formats)),
        'certainty': certainty,
    }
    if schema is not None:
        value['schema'] = schema if isinstance(schema, str) else base64.b64encode(schema.serialize().to_pybytes()).decode()
    if structure is not None:
        value['structure'] = structure
    if sample is not None:
        value['sample'] = sample
    return value


def result(outputs, diagnostics=()):
    """An inference result: descriptors by output port and diagnostics as severity, code, message dicts."""
    return {'outputs': dict(outputs), 'diagnostics': [dict(d) for d in diagnostics]}


def _size(sample):
    return len(json.dumps(sample, separators=(',', ':'), ensure_ascii=False).encode())


def _bounded(sample, max_rows, max_bytes):
    # Mirrors OutputSample.bounded: rows or bytes are cut until the serialized sample fits.
    sample = dict(sample)
    if sample['representation'] != 'bytes':
        rows = list(sample.get('rows', ()))
        sample['truncated'] = bool(sample.get('truncated')) or len(rows) > max_rows
        sample['rows'] = rows[:max_rows]
        while _size(sample) > max_bytes and sample['rows']:
            sample['rows'] = sample['rows'][:-1]
            sample['truncated'] = True
    else:
        data = base64.b64decode(sample.get('data_base64', ''))
        sample['truncated'] = bool(sample.get('truncated')) or len(data) > max_bytes
        data = data[:max_bytes]
        sample['data_base64'] = base64.b64encode(data).decode()
        while _size(sample) > max_bytes and data:
            data = data[:max(0, len(data) - (_size(sample) - max_bytes))]
            sample['data_base64'] = base64.b64encode(data).decode()
            sample['truncated'] = True
    if _size(sample) > max_bytes:
        raise ValueError('sample metadata exceeds byte budget')
    return sample


def _attach(value, samples, limits):
    # Mirrors OutputSamples.attach: 64 KiB shared by all samples, handed out in port-name order.
    if not set(samples) <= set(value['outputs']):
        raise ValueError('sample refers to an undeclared output port')
    budget = 65536
    outputs = {}
    for port in sorted(value['outputs']):
        d = dict(value['outputs'][port])
        d.pop('sample', None)
        if port in samples and budget >= 256:
            d['sample'] = _bounded(samples[port], limits['max_rows'], min(limits['max_bytes'], budget))
            budget -= _size(d['sample'])
        outputs[port] = d
    return dict(value, outputs=outputs)


def _evaluate(request, method, preview):
    if not isinstance(request, dict) or not {'inputs', 'params'} <= set(request) <= {'inputs', 'params', 'preview'}:
        raise ValueError('invalid inference fields')
    if not isinstance(request['params'], dict):
        raise ValueError('inference params must be an object')
    # Operator prints go to stderr, so they cannot corrupt the result.
    protocol = sys.stdout
    sys.stdout = sys.stderr
    try:
        value = method(request['inputs'], request['params'])
        limits = request.get('preview')
        if limits is not None:
            # Preview failures become a warning and the inference result is still returned.
            try:
                if preview is None:
                    raise ValueError('Sample unavailable')
                value = _attach(value, preview(request['inputs'], request['params'], limits), limits)
            except Exception as error:
                value = dict(value, diagnostics=list(value['diagnostics']) + [
                    {'severity': 'warning', 'code': 'sample_unavailable', 'message': str(error) or 'Sample unavailable'}])
    finally:
        sys.stdout = protocol
    return value


def _encode(value):
    data = json.dumps(value, separators=(',', ':'), ensure_ascii=False).encode()
    if len(data) > MAX_BYTES:
        raise ValueError('inference result too large')
    return data


def run_inference(method, args, output=None, preview=None):
    """Answers ['infer', REQUEST_JSON] with the result JSON on output (stdout by default)."""
    args = list(args)
    if args[:1] == ['infer-worker']:
        return serve_inference(method, args, preview=preview)
    if len(args) != 2 or args[0] != 'infer':
        raise ValueError('expected infer REQUEST_JSON')
    if os.path.getsize(args[1]) > MAX_BYTES:
        raise ValueError('inference request too large')
    with open(args[1], 'rb') as f:
        request = json.loads(f.read())
    data = _encode(_evaluate(request, method, preview))
    out = output if output is not None else sys.stdout.buffer
    out.write(data)
    out.flush()


def _read(stream, count):
    data = stream.read(count)
    if len(data) != count:
        raise EOFError('truncated inference request')
    return data


def serve_inference(method, args, preview=None):
    """Answers requests on ['infer-worker', REQUEST_FIFO, RESPONSE_FIFO] until the requests end.

    Each request and response is a 4-byte big-endian length and JSON; a length 0 goes out first.
    """
    args = list(args)
    if len(args) != 3 or args[0] != 'infer-worker':
        raise ValueError('expected infer-worker REQUEST_FIFO RESPONSE_FIFO')
    # The request FIFO is opened first, the order the peer opens them in.
    with open(args[1], 'rb') as requests:
        with open(args[2], 'wb') as responses:
            responses.write(struct.pack('>i', 0))
            responses.flush()
            # End of input is accepted only between requests.
            first = requests.read(1)
            while first:
                length = struct.unpack('>i', first + _read(requests, 3))[0]
                if not 0 < length <= MAX_BYTES:
                    raise ValueError('inference request exceeds limits')
                request = json.loads(_read(requests, length))
                data = _encode(_evaluate(request, method, preview))
                responses.write(struct.pack('>i', len(data)) + data)
                responses.flush()
                first = requests.read(1)
