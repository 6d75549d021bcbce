#!/usr/bin/env python3
"""Finds the first commit's Java files that compile and writes the others into pom.xml's exclude list.

Run from the project's root:  python3 .ci/compile-set.py [--check]
It runs `mvn clean process-sources` (AARs, R, protos, the listed Kotlin files), then javac again and
again without a source path, dropping each file that has an error until the rest compiles. A kept file
never refers to a dropped one, so Maven, which compiles with a source path, pulls none of them in.
The generated sources are always compiled; an error there stops the script. A stand-in in stubs/
that uses a file that doesn't compile is left out too, and named.
--check prints the list it would write and leaves pom.xml alone.
--errors [PATH ...] compiles all files at once instead and prints each error that lies in a file under
one of the PATHs (all files if none): the errors a file has of its own, not those of the files it uses.
"""
import os, re, subprocess, sys, glob

T = "target"
FIX = os.path.join(T, "fix")
subprocess.run(["mvn", "-q", "clean", "process-sources", "dependency:build-classpath",
                "-Dmdep.outputFile=" + os.path.join(T, "cp.txt")], check=True)
cp = open(os.path.join(T, "cp.txt")).read().strip() + os.pathsep + os.path.join(T, "classes")

def java_files(root):
    return sorted(glob.glob(os.path.join(root, "**", "*.java"), recursive=True))

fixed = java_files(os.path.join(T, "generated-sources"))
app = java_files(os.path.join("src", "main", "java")) + java_files("stubs")
keep = set(app)
_src = {}
PKG = re.compile(r"^\s*package\s+([\w.]+)", re.M)
def src(p):
    if p not in _src:
        t = open(p, encoding="utf-8", errors="replace").read()
        t = re.sub(r"//[^\n]*", "", re.sub(r"(?s)/\*.*?\*/", "", t))  # comments name no class
        m = PKG.search(t)
        _src[p] = (t, m.group(1) if m else "")
    return _src[p]
def info(p):
    return src(p)[1], os.path.basename(p).split(".")[0]
ERR = re.compile(r"^(\S+\.java):\d+: error:", re.M)
os.makedirs(os.path.join(FIX, "empty"), exist_ok=True)
JAVAC = ["javac", "-J-Xmx3g", "-XDshould-stop.ifNoError=FLOW", "-d", os.path.join(FIX, "out"), "-cp", cp, "-proc:none", "-nowarn",
         "-encoding", "UTF-8", "--release", "17", "-Xmaxerrs", "1000000"]
if "--errors" in sys.argv:
    want = [os.path.normpath(a) for a in sys.argv[sys.argv.index("--errors") + 1:]]
    with open(os.path.join(FIX, "files.txt"), "w") as f:
        f.write("\n".join(fixed + app))
    r = subprocess.run(JAVAC + ["@" + os.path.join(FIX, "files.txt")], capture_output=True, text=True)
    open(os.path.join(FIX, "errors.txt"), "w").write(r.stderr)
    blocks = re.split(r"(?m)^(?=\S+\.java:\d+: error:)", r.stderr)
    counts = {}
    for blk in blocks:
        m = ERR.match(blk)
        if m and (not want or any(os.path.normpath(m.group(1)).startswith(w) for w in want)):
            sys.stdout.write(blk)
            counts[m.group(1)] = counts.get(m.group(1), 0) + 1
    print(f"{sum(counts.values())} errors in {len(counts)} files (all errors: {os.path.join(FIX, 'errors.txt')})")
    sys.exit(0)
while True:
    with open(os.path.join(FIX, "files.txt"), "w") as f:
        f.write("\n".join(fixed + sorted(keep)))
    r = subprocess.run(JAVAC + ["-sourcepath", os.path.join(FIX, "empty"), "@" + os.path.join(FIX, "files.txt")],
                       capture_output=True, text=True)
    bad = {os.path.normpath(p) for p in ERR.findall(r.stderr)}
    if r.returncode == 0 and not bad:
        break
    stuck = [p for p in bad if p not in keep]
    if stuck or not bad:
        sys.stderr.write(r.stderr[-20000:])
        sys.exit("errors outside the first commit's files: " + ", ".join(sorted(stuck)))
    keep -= bad
    # Whatever names a dropped file's class fails next: drop those users at once (by the text).
    todo = list(bad)
    while todo:
        pkg, cls = info(todo.pop())
        for q in list(keep):
            text, qpkg = src(q)
            other = re.search(r"^\s*import\s+(?!" + re.escape(pkg) + r"\.)[\w.]+\." + cls + r"\s*;", text, re.M)
            if re.search(r"\b" + cls + r"\b", text) and not other and (
                    qpkg == pkg or pkg + "." + cls in text or "import " + pkg + ".*" in text):
                keep.discard(q)
                todo.append(q)
    print(f"dropped {len(bad)} and their users, {len(keep)} left", flush=True)

roots = (os.path.join("src", "main", "java") + os.sep, "stubs" + os.sep)
out = sorted(p[len(r):] for p in set(app) - keep for r in roots if p.startswith(r))
for p in sorted(set(app) - keep):
    if p.startswith(roots[1]):
        print("stand-in left out (it uses a file that doesn't compile):", p)
print(f"compiles: {len(keep)} of {len(app)} files; excluded: {len(out)}")
if "--check" in sys.argv:
    print("\n".join(out))
    sys.exit(0)
pom = open("pom.xml").read()
a, b = "<!-- EXCLUDES BEGIN -->\n", "<!-- EXCLUDES END -->"
i, j = pom.index(a) + len(a), pom.index(b)
pom = pom[:i] + "".join(f"            <exclude>{p}</exclude>\n" for p in out) + pom[j:]
open("pom.xml", "w").write(pom)
