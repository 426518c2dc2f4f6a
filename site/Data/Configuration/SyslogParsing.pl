
# SyslogParsing.pl - makes the stored line of one syslog message.
# Returns (device ip, line): the sender's address and "<date> <message>" on one line.
sub parseSyslog {
    my ($ip, $date, $message) = @_;
    $message =~ s/[\r\n]+/ /g;
    return ($ip, "$date $message");
}
