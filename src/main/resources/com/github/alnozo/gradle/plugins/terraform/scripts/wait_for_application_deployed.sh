#!/bin/sh
# Polls the Elastic Beanstalk environment named $1 until its status is Ready.
for i in $(seq 60); do
    status=$(aws elasticbeanstalk describe-environments --environment-names "$1" --query 'Environments[0].Status' --output text) || exit 1
    echo "$1: $status"
    case "$status" in
        Ready) exit 0 ;;
        None) echo "unknown environment $1" >&2; exit 1 ;;
    esac
    sleep 10
done
echo "$1 not Ready after $i polls" >&2
exit 1
