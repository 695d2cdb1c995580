#!/usr/bin/env python3
"""Lists in pom.xml's compiler excludes every source file that does not compile yet.

Run from the project's root: python3 build/excludes.py
Compiles src/main/java and stubs/ with javac, without a source path, and drops each file that has
an error; repeats until the rest compiles, then writes the dropped files between the EXCLUDES
markers of pom.xml. So what is in is closed under its references: Maven's build, which compiles
with a source path, then finds nothing excluded that it needs.
"""
import glob, os, re, subprocess, sys, tempfile

subprocess.run(['mvn', '-B', '-q', 'initialize', 'dependency:build-classpath', '-Dmdep.includeScope=compile',
                '-Dmdep.outputFile=target/cp.txt'], check=True)
cp = open('target/cp.txt').read().strip() + ':target/aar/classes'
roots = ['src/main/java', 'stubs']
sources = sorted(f for r in roots for f in glob.glob(r + '/**/*.java', recursive=True))
generated = glob.glob('target/generated-sources/r/**/*.java', recursive=True)
included, out = set(sources), tempfile.mkdtemp()
while True:
    args = ['javac', '-nowarn', '-encoding', 'UTF-8', '-Xmaxerrs', '100000', '-implicit:none', '-d', out, '-cp', cp,
            '-sourcepath', ''] + sorted(included) + generated
    run = subprocess.run(args, capture_output=True, text=True)
    bad = {os.path.relpath(m, '.') for m in re.findall(r'^(\S+\.java):\d+: error', run.stderr, re.M)}
    bad &= included
    print(f'{len(included)} files in, {len(bad)} with errors', file=sys.stderr)
    if run.returncode == 0 or not bad:
        break
    included -= bad
if run.returncode != 0:
    sys.exit(run.stderr[-3000:])
excluded = sorted(set(sources) - included)
def rel(f):
    return next(f[len(r) + 1:] for r in roots if f.startswith(r + '/'))
lines = ''.join(f'            <exclude>{rel(f)}</exclude>\n' for f in excluded)
pom = open('pom.xml').read()
pom = re.sub(r'(<!-- EXCLUDES:BEGIN -->\n).*?(\s*<!-- EXCLUDES:END -->)', lambda m: m.group(1) + lines.rstrip('\n') + m.group(2), pom, flags=re.S)
open('pom.xml', 'w').write(pom)
print(f'{len(included)} files compile, {len(excluded)} excluded')
