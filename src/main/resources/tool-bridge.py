import json,os,shutil,struct,subprocess,sys,tempfile,threading
import pyarrow.ipc as ipc

# Runs a tool-mode command: inputs bound to stdin or files, outputs from stdout or files, framed on stdout.
config=json.loads(sys.argv[1])
if len(sys.argv)>2 and sys.argv[2] in ('infer','infer-worker'):
    from xstream_operator.inference import descriptor,result,run_inference
    def infer_outputs(inputs,params):
        if set(inputs)!=set(config['inputs']):
            raise ValueError('tool input ports do not match its inputs')
        for stream in inputs.values():
            if stream['representations'] and stream['representations']!=['bytes']:
                raise ValueError('tool requires bytes input')
        return result({port:descriptor(['bytes'],[spec['format']],certainty='known') for port,spec in config['outputs'].items()})
    def preview_outputs(inputs,params,limits):
        raise ValueError('Native tools need a dedicated side-effect-free preview adapter; arbitrary executables are not run for samples')
    run_inference(infer_outputs,sys.argv[2:],preview=preview_outputs)
    sys.exit(0)
with open('/input/manifest.json') as f:
    manifest=json.load(f)
with open('/input/params.json') as f:
    params=json.load(f)
entries={entry['port']:entry for entry in manifest}
if set(entries)!=set(config['inputs']) or len(entries)!=len(manifest) or any(entry['representation']!='bytes' for entry in manifest):
    raise ValueError('tool requires its declared bytes inputs')

def bound(direction,binding):
    return next((port for port,spec in config[direction].items() if spec['binding']==binding),None)

stdin=bound('inputs','stdin')
stdout=bound('outputs','stdout')
work=tempfile.mkdtemp(prefix='tool-')

def path(kind,port):
    return os.path.join(work,kind+'-'+port)

def argument(value):
    if isinstance(value,str):
        return value
    (kind,name),=value.items()
    if kind!='param':
        return path(kind,name)
    if name not in params:
        raise ValueError('missing parameter '+name)
    return params[name] if isinstance(params[name],str) else json.dumps(params[name])

def chunks(entry):
    with open('/input/'+entry['file'],'rb') as source:
        with ipc.open_stream(source) as reader:
            for batch in reader:
                for cell in batch.column(0):
                    yield cell.as_py()

def frame(kind,port,data=b'',**metadata):
    header=json.dumps(dict(type=kind,port=port,**metadata)).encode()
    if len(header)>65536 or len(data)>8*1024*1024:
        raise ValueError('output frame exceeds limits')
    sys.stdout.buffer.write(struct.pack('>II',len(header),len(data))+header+data)
    sys.stdout.buffer.flush()

if config['artifact_mode']=='executable':
    argv=['/operator-work/program']
    shutil.copyfile(config['artifact'],argv[0])
    os.chmod(argv[0],0o500)
elif config['artifact_mode']=='script':
    argv=[config['executable'],config['artifact']]
else:
    argv=[config['executable']]
argv+=[argument(value) for value in config['args']]
# File inputs are complete before the tool starts.
for port,spec in config['inputs'].items():
    if spec['binding']=='file':
        with open(path('input',port),'wb') as target:
            for data in chunks(entries[port]):
                target.write(data)

process=subprocess.Popen(argv,stdin=subprocess.PIPE if stdin is not None else subprocess.DEVNULL,stdout=subprocess.PIPE if stdout is not None else sys.stderr,stderr=None,cwd=work,bufsize=0)
errors=[]
def feed():
    if stdin is None:
        return
    try:
        for cell in chunks(entries[stdin]):
            data=memoryview(cell)
            while data:
                count=process.stdin.write(data)
                if not count:
                    raise BrokenPipeError('tool closed stdin')
                data=data[count:]
    except BaseException as error:
        errors.append(error)
        process.kill()
    finally:
        process.stdin.close()

pump=threading.Thread(target=feed,daemon=True)
try:
    pump.start()
    if stdout is not None:
        frame('start',stdout,representation='bytes',format=config['outputs'][stdout]['format'])
        while True:
            chunk=process.stdout.read(65536)
            if not chunk:
                break
            frame('data',stdout,chunk)
    status=process.wait()
    if errors:
        raise errors[0]
    if status!=0:
        raise RuntimeError('tool exited with status '+str(status))
    pump.join()
    if errors:
        raise errors[0]
    for port,spec in config['outputs'].items():
        if spec['binding']=='file':
            with open(path('output',port),'rb') as source:
                frame('start',port,representation='bytes',format=spec['format'])
                while True:
                    chunk=source.read(65536)
                    if not chunk:
                        break
                    frame('data',port,chunk)
            frame('end',port)
    if stdout is not None:
        frame('end',stdout)
finally:
    if process.poll() is None:
        process.kill()
    process.wait()
    if process.stdout is not None:
        process.stdout.close()
