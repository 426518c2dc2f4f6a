# SyslogHdr.pl - start of the syslog parser script; SyslogParsing.pl follows it.
# The Site Server sends "start \r\n", then requests that end in \x0B\r\n:
#   "\x01\x01"                                     a ping
#   "<sender ip>\x01<yyyyMMdd HH:mm:ss>\x01<message>\x01"   one received syslog message
# Every reply ends in \x03T\xA0; the reply to a message is "<device ip>\x01<line to store>".
binmode(STDIN);
binmode(STDOUT);
$| = 1;
my $nn_start = <STDIN>;
$/ = "\x0B\r\n";
while (my $nn_request = <STDIN>) {
    chomp($nn_request);
    if ($nn_request eq "\x01\x01") {
        print STDOUT "\x03T\xA0";
        next;
    }
    my ($ip, $date, $message) = split(/\x01/, $nn_request, 3);
    $message = '' unless defined $message;
    $message =~ s/\x01$//;
    my ($device, $line) = parseSyslog($ip, $date, $message);
    print STDOUT "$device\x01$line\x03T\xA0";
}
exit(0);
