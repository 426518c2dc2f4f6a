
# ScriptFtr.pl - the end of every collection script: tells the Site Server the script is done.
nn_call('scriptFinished');
exit(0);
