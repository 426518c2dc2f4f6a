
# SnmpEventsParsing.pl - asks for the received traps and hands each back parsed.
while (defined(my $traps = nn_request('GET', 1000, ''))) {
    foreach my $trap (split(/\x01/, $traps)) {
        next if $trap eq '';
        my ($date, $org, $sender, $enterprise, $specific, $generic, $oid, $binds) = split(/\x02/, $trap, 8);
        my $version = ($enterprise ne '') ? 1 : 2;
        my @b = split(/\x03/, defined($binds) ? $binds : '', -1);
        my $varbinds = '';
        for (my $i = 0; $i + 1 < @b; $i += 2) {
            $varbinds .= "\t$b[$i]=>$b[$i + 1]";
        }
        last unless defined(nn_request('SET', $sender, 3 . "\x01$date $version $org $sender $enterprise $specific $generic $oid$varbinds"));
    }
}
exit(0);
