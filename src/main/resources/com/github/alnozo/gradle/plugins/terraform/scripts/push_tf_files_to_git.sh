#!/bin/sh
# Stages the Terraform files and state of the git repository holding the current folder,
# commits them when anything changed, and pushes to the branch's upstream.
set -e
cd "$(git rev-parse --show-toplevel)"
git add -A -- '*.tf' '*.tfstate*'
git diff --cached --quiet || git commit -q -m 'Terraform files and state after apply'
git push -q
