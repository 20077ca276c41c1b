#!/bin/sh
# Prints how the Terraform state files differ from the last commit.
cd "$(git rev-parse --show-toplevel)" && git --no-pager diff HEAD -- '*.tfstate'
exit 0
