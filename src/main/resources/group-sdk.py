"""The xstream_operator package: the context of a Python step and the structure inference helpers.

A step is a module with a top-level process(ctx). It reads its inputs once each, in lexical port
order, and declares all its outputs before writing to any of them.
"""
import base64
import re

import pyarrow as pa

from .inference import descriptor, result, run_inference, serve_inference

# One nullable binary column named data, the schema of bytes streams.
BYTES_SCHEMA = pa.schema([pa.field('data', pa.binary())])
CHUNK = 64 * 1024


def _valid(name):
    return isinstance(name, str) and re.fullmatch(r'[A-Za-z_][A-Za-z0-9_-]{0,127}', name) is not None


def _require(condition, message):
    if not condition:
        raise ValueError(message)


class Context:
    """A step's view of its ports.

    inputs maps each port to (entry, source): entry holds its representation and format, and
    source() opens a reader with schema, read_next_batch() and close(). emit(header, data) sends
    start and end frames, send(port, batch) sends a data batch, and active() raises once the run
    has failed.
    """

    def __init__(self, params, inputs, emit, send, active=lambda: None):
        _require(isinstance(params, dict), 'params must be a JSON object')
        _require(all(_valid(name) for name in inputs), 'invalid or duplicate input port')
        self.params = params
        # Sorted because inputs are consumed one at a time in lexical port order.
        self.input_names = sorted(inputs)
        self._inputs = inputs
        self._emit = emit
        self._send = send
        self._check = active
        self._index = 0
        self._writing = False
        self._finished = False
        self._closed = False
        self._opened = {}
        self._outputs = {}

    def _active(self):
        _require(not self._closed and not self._finished, 'operator context ended')
        self._check()

    def input(self, name):
        self._active()
        _require(name in self._inputs, 'unknown input port')
        # Cached per port, so repeated calls share one consumption state.
        if name not in self._opened:
            entry, source = self._inputs[name]
            self._opened[name] = Input(self, name, entry, source)
        return self._opened[name]

    def _output(self, name, representation, format, schema=None):
        self._active()
        _require(_valid(name) and name not in self._outputs, 'invalid or duplicate output port')
        # Every start frame precedes every data frame.
        _require(not self._writing, 'declare all outputs before writing data')
        header = {'type': 'start', 'port': name, 'representation': representation, 'format': format}
        if schema is not None:
            header['schema'] = base64.b64encode(schema.serialize().to_pybytes()).decode()
        value = Output(self, name, representation, schema)
        self._emit(header, b'')
        self._outputs[name] = value
        return value

    def bytes_output(self, name, format='binary'):
        return self._output(name, 'bytes', format)

    def records_output(self, name, schema, format='arrow'):
        _require(isinstance(schema, pa.Schema), 'records output requires a pyarrow Schema')
        return self._output(name, 'records', format, schema)

    def finish(self):
        # End frames go out, in declaration order, only once every input reached end of stream.
        self._active()
        _require(self._index == len(self.input_names), 'all inputs must be consumed to Arrow EOS')
        for name in self._outputs:
            self._emit({'type': 'end', 'port': name}, b'')
        self._finished = True

    def close(self):
        if not self._closed:
            self._closed = True
            for value in self._opened.values():
                value._close_reader()


class Input:
    def __init__(self, context, name, entry, source):
        self.name = name
        self.representation = entry.get('representation', '')
        self.format = entry.get('format', '')
        _require(self.representation in ('bytes', 'records'), 'unsupported input representation')
        self._context = context
        self._source = source
        self._reader = None
        self._consumed = False
        self._iterating = False

    def _open(self):
        self._context._active()
        _require(not self._consumed and not self._iterating, 'input already consumed or being read')
        if self._reader is None:
            self._reader = self._source()
            if self.representation == 'bytes':
                _require(list(self._reader.schema) == list(BYTES_SCHEMA), 'invalid bytes schema')
        return self._reader

    @property
    def schema(self):
        return self._open().schema

    def _foreach(self, f):
        context = self._context
        _require(context._index < len(context.input_names) and context.input_names[context._index] == self.name,
                 'consume inputs once in lexical port order')
        reader = self._open()
        self._iterating = True
        try:
            while True:
                context._active()
                try:
                    batch = reader.read_next_batch()
                except StopIteration:
                    break
                f(batch)
            # Only a read that reaches end of stream counts; a failed one cannot be retried.
            self._consumed = True
            context._index += 1
        finally:
            self._close_reader()

    def foreach_records(self, f):
        """Calls f with each pyarrow RecordBatch."""
        _require(self.representation == 'records', 'records input required')
        self._foreach(f)

    def foreach_bytes(self, f):
        """Calls f with each bytes chunk."""
        _require(self.representation == 'bytes', 'bytes input required')

        def chunks(batch):
            for value in batch.column(0):
                _require(value.is_valid, 'null bytes chunk')
                f(value.as_py())
        self._foreach(chunks)

    def _close_reader(self):
        if self._reader is not None:
            reader, self._reader = self._reader, None
            reader.close()


class Output:
    def __init__(self, context, name, representation, schema):
        self.name = name
        self.representation = representation
        self.schema = schema
        self._context = context

    def write(self, value):
        """Writes bytes to a bytes output, or a RecordBatch of the declared schema to a records output."""
        self._context._active()
        if self.representation == 'bytes':
            _require(isinstance(value, (bytes, bytearray, memoryview)), 'bytes output required')
            data = bytes(value)
            self._context._writing = True
            # Chunks of at most 64 KiB; empty data sends nothing.
            for offset in range(0, len(data), CHUNK):
                self._context._send(self.name, pa.record_batch(
                    [pa.array([data[offset:offset + CHUNK]], pa.binary())], schema=BYTES_SCHEMA))
        else:
            _require(isinstance(value, pa.RecordBatch) and value.schema.equals(self.schema, check_metadata=True),
                     'output schema mismatch')
            self._context._writing = True
            self._context._send(self.name, value)
