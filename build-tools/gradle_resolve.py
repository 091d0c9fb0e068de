#!/usr/bin/env python3
"""Maintenance tool (not run by the build): resolve AndroidX dependencies the way Gradle would
and print a flat Maven <dependency> list for pom.xml.

Why: Maven picks the *nearest* version and reads only POMs, while AndroidX is published for
Gradle (highest version wins, Gradle-metadata variants, strict [x.y.z] ranges, constraints).
With plain Maven that gives range conflicts ("Could not resolve version conflict among
[... activity:[1.13.0,1.13.0] ... activity:[1.7.0,1.7.0]]"), root Kotlin-multiplatform jars
that hold only metadata, AARs referenced without <type>aar</type> (404 on .jar), and old
versions. This tool walks the POMs (fetched from Maven Central, cached), applies
"highest version wins" with each POM's <dependencyManagement> and the BOMs as constraints,
maps every KMP root (androidx.compose.ui:ui, ...) to the variant Gradle picks for Android
(ui-android, via the .module file), and prints every selected artifact with its real type
(aar/jar), scope (compile / runtime / test) and a wildcard exclusion, so Maven takes the list
as it is.

usage: python3 build-tools/gradle_resolve.py build-tools/deps-spec.json > deps.xml
"""
import functools, json, os, re, subprocess, sys, xml.etree.ElementTree as ET

M2 = os.path.expanduser('~/.m2/repository')
CACHE = os.path.expanduser('~/.cache/gradle-resolve')
CENTRAL = 'https://repo1.maven.org/maven2'
NS = '{http://maven.apache.org/POM/4.0.0}'


def fetch(g, a, v, ext):
    rel = f"{g.replace('.', '/')}/{a}/{v}/{a}-{v}.{ext}"
    for base in (M2, CACHE):
        if os.path.exists(os.path.join(base, rel)):
            return os.path.join(base, rel)
    p = os.path.join(CACHE, rel)
    os.makedirs(os.path.dirname(p), exist_ok=True)
    if subprocess.run(['curl', '-sf', '-o', p + '.tmp', f'{CENTRAL}/{rel}']).returncode != 0:
        return None
    os.rename(p + '.tmp', p)
    return p


def vkey(v):
    out = []
    for x in re.split(r'[.\-]', v):
        if x.isdigit():
            out.append((2, int(x), ''))
            continue
        m = re.match(r'([a-zA-Z]+)(\d*)', x)
        word = m.group(1).lower() if m else x.lower()
        rank = {'snapshot': -5, 'alpha': -4, 'a': -4, 'beta': -3, 'b': -3, 'rc': -2, 'cr': -2}.get(word, -1)
        if rank == -1 and word in ('', 'final', 'ga', 'release'):
            rank = 0
        out.append((rank, int(m.group(2)) if m and m.group(2) else 0, x.lower()))
    return out + [(0, 0, '')] * (6 - len(out))


def clean_version(v):
    v = v.strip()
    m = re.fullmatch(r'\[([^,\]]+)\]', v) or re.fullmatch(r'\[([^,]+),[^\]\)]*[\]\)]', v)
    return m.group(1) if m else v


def txt(e, tag):
    x = e.find(NS + tag)
    return x.text.strip() if x is not None and x.text else None


@functools.lru_cache(None)
def load(g, a, v):
    p = fetch(g, a, v, 'pom')
    if not p:
        return None
    root = ET.parse(p).getroot()
    props, dm = {}, {}
    parent = root.find(NS + 'parent')
    if parent is not None:
        pl = load(txt(parent, 'groupId'), txt(parent, 'artifactId'), txt(parent, 'version'))
        if pl:
            props.update(pl['props']); dm.update(pl['dm'])
    pe = root.find(NS + 'properties')
    for c in (pe if pe is not None else []):
        props[c.tag.replace(NS, '')] = (c.text or '').strip()
    props.update({'project.version': v, 'project.groupId': g, 'version': v})

    def interp(s):
        for _ in range(5):
            if s is None:
                return None
            s2 = re.sub(r'\$\{([^}]+)\}', lambda m: props.get(m.group(1), m.group(0)), s)
            if s2 == s:
                break
            s = s2
        return s

    own_dm = {}
    dme = root.find(NS + 'dependencyManagement')
    if dme is not None:
        for d in dme.iter(NS + 'dependency'):
            dg, da, dv = interp(txt(d, 'groupId')), interp(txt(d, 'artifactId')), interp(txt(d, 'version'))
            if txt(d, 'scope') == 'import':
                bl = load(dg, da, dv)
                for k, x in (bl['dm'].items() if bl else []):
                    dm.setdefault(k, x)
                continue
            dm[(dg, da)] = dv
            own_dm[(dg, da)] = dv
    deps = []
    de = root.find(NS + 'dependencies')
    for d in (de.findall(NS + 'dependency') if de is not None else []):
        dg, da = interp(txt(d, 'groupId')), interp(txt(d, 'artifactId'))
        excl = set()
        ee = d.find(NS + 'exclusions')
        for x in (ee.findall(NS + 'exclusion') if ee is not None else []):
            excl.add((txt(x, 'groupId'), txt(x, 'artifactId')))
        deps.append(dict(g=dg, a=da, v=interp(txt(d, 'version')) or dm.get((dg, da)),
                         scope=txt(d, 'scope') or 'compile', opt=txt(d, 'optional') == 'true', excl=excl))
    pk = re.search(r'<packaging>([^<]+)</packaging>', open(p).read())
    return dict(props=props, dm=dm, own_dm=own_dm, deps=deps, packaging=pk.group(1) if pk else 'jar')


@functools.lru_cache(None)
def kmp_variant(g, a, v):
    """Kotlin-multiplatform root -> artifactId Gradle picks for Android (androidJvm, else jvm)."""
    pl = load(g, a, v)
    if pl is None or not any(d['g'] == g and d['a'].startswith(a + '-') and d['scope'] == 'compile'
                             for d in pl['deps']):
        return None
    p = fetch(g, a, v, 'module')
    if not p:
        return None
    best = {}
    for var in json.load(open(p)).get('variants', []):
        at = var.get('available-at', {}).get('module')
        pt = var.get('attributes', {}).get('org.jetbrains.kotlin.platform.type')
        if at and pt in ('androidJvm', 'jvm'):
            best.setdefault(pt, at)
    return best.get('androidJvm') or best.get('jvm')


def walk_edges(pl):
    for d in pl['deps']:
        if not d['opt'] and d['scope'] not in ('test', 'provided', 'system'):
            yield d


def resolve(roots, pins, boms):
    selected = {}
    for _ in range(50):
        cand, seen = {}, set()
        for bg, ba, bv in boms:
            for k, cv in load(bg, ba, bv)['dm'].items():
                cand.setdefault(('C',) + k, set()).add(clean_version(cv))
        stack = [(g, a, v, frozenset()) for g, a, v in roots]
        while stack:
            g, a, v, excl = stack.pop()
            if v is None:
                print(f'  no version for {g}:{a}', file=sys.stderr)
                continue
            v = clean_version(v)
            cur = pins.get((g, a)) or selected.get((g, a)) or v
            var = kmp_variant(g, a, cur)
            if var:
                cand.setdefault((g, a), set()).add(v)
                stack.append((g, var, cur, excl))
                continue
            cand.setdefault((g, a), set()).add(v)
            if ((g, a), cur) in seen:
                continue
            seen.add(((g, a), cur))
            pl = load(g, a, cur)
            if pl is None:
                print(f'  no POM for {g}:{a}:{cur}', file=sys.stderr)
                continue
            for k, cv in pl['own_dm'].items():          # Gradle-metadata constraints
                if cv and '$' not in cv:
                    cand.setdefault(('C',) + k, set()).add(clean_version(cv))
            for d in walk_edges(pl):
                if (d['g'], d['a']) not in excl and (d['g'], '*') not in excl:
                    stack.append((d['g'], d['a'], d['v'], excl | frozenset(d['excl'])))
        new = {k: pins.get(k) or max(vs | cand.get(('C',) + k, set()), key=vkey)
               for k, vs in cand.items() if k[0] != 'C'}
        if new == selected:
            return selected
        selected = new
    raise SystemExit('no fixpoint')


def reachable(sel, roots, compile_only):
    seen, stack = set(), [(g, a) for g, a, _ in roots]
    while stack:
        k = stack.pop()
        if k in seen or k not in sel:
            continue
        seen.add(k)
        var = kmp_variant(k[0], k[1], sel[k])
        if var:
            stack.append((k[0], var))
            continue
        pl = load(k[0], k[1], sel[k])
        for d in (walk_edges(pl) if pl else []):
            if not compile_only or d['scope'] == 'compile':
                stack.append((d['g'], d['a']))
    return seen


def main():
    spec = json.load(open(sys.argv[1]))
    main_roots = [tuple(r) for r in spec['main_roots']]
    roots = main_roots + [tuple(r) for r in spec['test_roots']]
    pins = {tuple(k.split(':')): v for k, v in spec.get('pins', {}).items()}
    sel = resolve(roots, pins, [tuple(b) for b in spec.get('boms', [])])
    comp, run = reachable(sel, main_roots, True), reachable(sel, main_roots, False)
    rows = []
    for (g, a), v in sel.items():
        if f'{g}:{a}' in spec.get('skip', []) or kmp_variant(g, a, v):
            continue
        scope = 'compile' if (g, a) in comp else 'runtime' if (g, a) in run else 'test'
        typ = 'aar' if load(g, a, v)['packaging'] == 'aar' else 'jar'
        rows.append(({'compile': 0, 'runtime': 1, 'test': 2}[scope], g, a, v, typ, scope))
    for _, g, a, v, typ, scope in sorted(rows):
        t = '<type>aar</type>' if typ == 'aar' else ''
        s = '' if scope == 'compile' else f'<scope>{scope}</scope>'
        print(f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{t}{s}'
              '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>')
    print(f'{len(rows)} dependencies', file=sys.stderr)


if __name__ == '__main__':
    main()
