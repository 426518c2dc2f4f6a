# syslog.pl - Syslog API of the collection scripts: data is the path of a file holding the
# device's events ('' when there are none).
sub syslogGetEvents { return nn_text('1V0_;syslogGetEvents'); }
