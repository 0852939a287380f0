#!/usr/bin/env bash
# Stand-in for the two GitHub documentation repositories the code clones. Makes local bare git
# repositories of the pages beside this script (Payara-Documentation: its default branch main and
# main-5, main-6, main-7; jakartaee-tutorial: release/8, release/10, release/11) in HOME_DIR, and
# HOME_DIR/.gitconfig whose url.<local>.insteadOf maps the GitHub URLs onto them. Start a program with
# -Duser.home=HOME_DIR so that JGit reads that .gitconfig.
# Usage: make-repos.sh HOME_DIR
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
home="$(mkdir -p "$1" && cd "$1" && pwd)"
rm -rf "$home/repos" && mkdir -p "$home/repos"

make_repo() { # name, github url, branches...
  local name="$1" url="$2"; shift 2
  local work="$home/repos/$name.work"
  cp -r "$here/$name" "$work"
  git -C "$work" init -q -b "$1"
  for branch in "$@"; do
    git -C "$work" checkout -q -B "$branch"
    echo "This tree is branch $branch of $name." > "$work/BRANCH.adoc"
    git -C "$work" add -A
    git -C "$work" -c user.name=stand-in -c user.email=stand-in@localhost commit -q -m "$branch"
  done
  git -C "$work" checkout -q "$1"
  git clone -q --bare "$work" "$home/repos/$name.git"
  rm -rf "$work"
  git config -f "$home/.gitconfig" "url.file://$home/repos/$name.git.insteadOf" "$url"
}

rm -f "$home/.gitconfig"
make_repo Payara-Documentation https://github.com/payara/Payara-Documentation.git main main-5 main-6 main-7
make_repo jakartaee-tutorial https://github.com/jakartaee/jakartaee-tutorial.git release/11 release/8 release/10
echo "docs repositories in $home/repos; run with -Duser.home=$home"
