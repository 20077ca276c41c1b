#!/bin/sh
# Usage: sh example/run.sh TASK... (after `mvn -B package`, from the project's root).
# Builds the example in a fresh temporary folder (or reuses EXAMPLE_DIR) and runs Gradle there.
set -e
root=$(cd "$(dirname "$0")/.." && pwd)
d=${EXAMPLE_DIR:-}
if [ -z "$d" ]; then
    d=$(mktemp -d)
    git="git -c user.name=example -c user.email=example@localhost"
    cp -r "$root/example/module" "$d/module"
    (cd "$d/module" && git init -q && git add . && $git commit -qm module && git tag v1)
    git init -q --bare "$d/remote.git"
    git clone -q "$d/remote.git" "$d/work" 2>/dev/null
    cp -r "$root/example/build.gradle" "$root/example/infra" "$root/example/.gitignore" "$d/work/"
    (cd "$d/work" && git add . && $git commit -qm example && git push -q -u origin HEAD 2>/dev/null)
    git -C "$d/work" config user.name example
    git -C "$d/work" config user.email example@localhost
    mkdir "$d/work/plugin"
    cp -r "$root/target/classes/com/github/alnozo/gradle/plugins/terraform/scripts" "$d/work/plugin/"
    jar cf "$d/work/plugin/terraform.jar" -C "$root/target/classes" .
    mkdir "$d/aws"
    echo Ready > "$d/aws/shop-dev"
fi
echo "example folder: $d"
export PATH="$root/stubs:$PATH" AWS_STUB_DIR="$d/aws"
export TF_CLI_ARGS_apply=-auto-approve TF_CLI_ARGS_destroy=-auto-approve
cd "$d/work"
# No daemon: on Java 9+ a reused daemon keeps the environment (AWS_STUB_DIR) of an earlier run.
exec gradle --offline --no-daemon "$@"
