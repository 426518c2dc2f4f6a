# SnmpEventsHdr.pl - start of the SNMP trap parser script; SnmpEventsParsing.pl follows it.
# The Site Server sends "start \r\n"; then the script asks, each request ending in \x03T\xA0:
#   "GET\x01<milliseconds to wait>\x01"  the reply is the traps received so far:
#        \x01 then per trap "<MM/dd/yyyy HH:mm:ss>\x02<originator>\x02<sender ip>\x02<enterprise>
#        \x02<specific type>\x02<generic type>\x02<trap oid>\x02<oid>\x03<value>\x03<oid>..." and \x01
#   "SET\x01<device ip>\x01<action>\x01<date> <version> <originator> <sender ip> <enterprise>
#        <specific type> <generic type> <trap oid>\t<oid>=><value>\t..."  one parsed trap;
#        action 1 stores the trap for the device, 2 triggers its profiles, 3 both
# Every reply of the Site Server ends in \x0B\r\n.
binmode(STDIN);
binmode(STDOUT);
$| = 1;
my $nn_start = <STDIN>;
$/ = "\x0B\r\n";

sub nn_request {
    my ($command, $value, $data) = @_;
    print STDOUT "$command\x01$value\x01$data\x03T\xA0";
    my $reply = <STDIN>;
    return undef unless defined $reply;
    chomp($reply);
    return $reply;
}
