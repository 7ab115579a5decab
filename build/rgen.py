"""Writes R.java for the app package from aapt2's R.txt, and one for each library package with
only that library's symbols (from its own R.txt) at the app's final values."""
import os, re, sys

def read_symbols(path):
    symbols = {}
    with open(path) as f:
        for line in f:
            parts = line.split(None, 3)
            if len(parts) == 4:
                symbols[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return symbols

def write_r(gen, package, symbols, keys):
    by_type = {}
    for key in sorted(keys):
        by_type.setdefault(key[0], []).append(key[1])
    out = [f"package {package};\n\npublic final class R {{\n"]
    for rtype, names in sorted(by_type.items()):
        out.append(f"  public static final class {rtype} {{\n")
        for name in names:
            jtype, value = symbols[(rtype, name)]
            if jtype == "int[]":
                value = "{ " + value.strip("{} ") + " }"
            out.append(f"    public static final {jtype} {name} = {value};\n")
        out.append("  }\n")
    out.append("}\n")
    folder = os.path.join(gen, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "R.java"), "w") as f:
        f.write("".join(out))

app_txt, aars, gen, app_package = sys.argv[1:5]
symbols = read_symbols(app_txt)
write_r(gen, app_package, symbols, symbols.keys())
for name in sorted(os.listdir(aars)):
    manifest = os.path.join(aars, name, "AndroidManifest.xml")
    rtxt = os.path.join(aars, name, "R.txt")
    if not os.path.exists(rtxt):
        continue
    package = re.search(r'package="([^"]+)"', open(manifest).read()).group(1)
    keys = [k for k in read_symbols(rtxt) if k in symbols]
    if keys and package != app_package:
        write_r(gen, package, symbols, keys)
