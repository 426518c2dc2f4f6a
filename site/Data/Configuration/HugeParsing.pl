# HugeParsing.pl - parses collected data that is too big to parse in the Site Server's memory,
# with the collection routine's header, entry and footer rules, as the server itself does.
# The server sends "start \r\n", then requests that end in \x08\r\n (an empty one ends):
#   0<file>  the data          1/5/F<pn>\x02<re>\x02<lines>  header/entry/footer location
#   2<pn>\x02<re>  time rule   3,4/7,8/9,A<pn>\x02<re>  header/entry/footer index, property rule
#   E parse (reply 1 ok, 0 failed)   H/P/R select header/entries/footer (reply 1 when present)
#   D more entries (true/false)      C next entry
#   B<n>2 index n, B<n>1 property n, B3 time: the text found ('' when none)
# Each reply is \x02<data>T\x01.
binmode(STDIN);
binmode(STDOUT);
$| = 1;
my $nn_start = <STDIN>;
$/ = "\x08\r\n";

my $text = '';
my (%loc, %time, %rules);
my $section = 'H';
my ($header, $footer, @entries, $active, $activeLoc);
my $count = 0;
my %kinds = ('1' => ['H', 'loc'], '3' => ['H', '2'], '4' => ['H', '1'],
             '5' => ['E', 'loc'], '7' => ['E', '2'], '8' => ['E', '1'],
             'F' => ['F', 'loc'], '9' => ['F', '2'], 'A' => ['F', '1']);

sub trim { my $s = defined($_[0]) ? $_[0] : ''; $s =~ s/^\s+|\s+$//g; return $s; }

sub select_all {
    my $re = lc($_[0]);
    return $re eq lc('((.*\n){1,})') || $re eq lc('[\x00-\xFF]*') || $re eq lc('[\x00-\xFF]+');
}

# undef: no match; []: a match without the group; [start, end]: the group
sub match_at {
    my ($re, $pn, $pos) = @_;
    pos($text) = $pos;
    return undef unless $text =~ /$re/mg;
    return [] unless $pn >= 0 && $pn < @- && defined($-[$pn]) && $-[$pn] < $+[$pn];
    return [$-[$pn], $+[$pn]];
}

sub run_parse {
    my ($s, $e) = (0, length($text));
    ($header, $footer, @entries) = (undef, undef);
    if (my $l = $loc{'H'}) {
        my ($pn, $re, $lines) = @$l;
        $re = trim($re);
        if ($re eq '') {
            if ($lines > 0) {
                my $n = $lines - 1;
                my $p = index($text, "\n");
                while ($p != -1 && $n > 0) { $n--; $p = index($text, "\n", $p + 1); }
                $header = ($p != -1) ? [0, $p] : [0, length($text)];
                $s = $header->[1] + 1;
            }
        } elsif (select_all($re)) {
            $header = [0, length($text)];
            $s = $header->[1] + 1;
        } else {
            my $m = match_at($re, $pn, 0);
            return 0 unless defined($m);
            if (@$m) { $header = [0, $m->[1]]; $s = $m->[1]; }
        }
    }
    if ((my $l = $loc{'F'}) && $s < $e) {
        my ($pn, $re, $lines) = @$l;
        if ($lines > 0) {
            my $p = $e;
            while ($lines > 0) {
                $lines--;
                $p = rindex($text, "\n", $p - 1);
                return 0 if $p + 1 < $s;
                return 0 if $p == -1 && $lines != 0;
            }
            $footer = [$p + 1, $e];
            $e = $p + 1;
        } elsif (trim($re) ne '') {
            my $m = match_at(trim($re), $pn, $s);
            return 0 unless defined($m);
            if (@$m) { $footer = [$m->[0], $e]; $e = $m->[0]; }
        }
    }
    if ($s < $e && (my $l = $loc{'E'})) {
        my ($pn, $re) = @$l;
        $re = trim($re);
        if (select_all($re)) {
            @entries = ([$s, $e]);
        } else {
            my ($pos, $last) = ($s, $s);
            while ($last <= $e) {
                my $m = ($pos < $e) ? match_at($re, $pn, $pos) : undef;
                if (defined($m) && @$m) {
                    if ($last != $m->[0]) { push(@entries, [$last, $m->[0]]); $last = $m->[0]; }
                    $pos = $m->[1];
                } elsif (defined($m)) {
                    $pos = $e + 1;
                } else {
                    push(@entries, [$last, $e]) if $last < $e;
                    $last = $e + 1;
                }
            }
        }
    }
    return 1;
}

sub element {
    my ($rule) = @_;
    return '' unless $rule && $activeLoc;
    my ($pn, $re) = @$rule;
    $re = trim($re);
    my $str = substr($text, $activeLoc->[0], $activeLoc->[1] - $activeLoc->[0]);
    return $str if select_all($re);
    return '' unless $str =~ /$re/m;
    return '' unless $pn >= 0 && $pn < @- && defined($-[$pn]) && $-[$pn] <= $+[$pn];
    return substr($str, $-[$pn], $+[$pn] - $-[$pn]);
}

while (my $request = <STDIN>) {
    chomp($request);
    last if $request eq '';
    my $c = substr($request, 0, 1);
    my $arg = substr($request, 1);
    my $reply = '';
    if ($c eq '0') {
        $text = '';
        if (open(my $f, '<', $arg)) { binmode($f); local $/; $text = <$f>; close($f); }
        $text = '' unless defined($text);
    } elsif (exists($kinds{$c})) {
        my $kind;
        ($section, $kind) = @{$kinds{$c}};
        my @p = split(/\x02/, $arg, -1);
        if ($kind eq 'loc') { $loc{$section} = \@p; } else { push(@{$rules{$section . $kind}}, \@p); }
    } elsif ($c eq '2') {
        $time{$section} = [split(/\x02/, $arg, -1)];
    } elsif ($c eq 'E') {
        $reply = run_parse() ? '1' : '0';
    } elsif ($c eq 'H') {
        ($active, $activeLoc) = ('H', $header);
        $reply = $header ? '1' : '';
    } elsif ($c eq 'R') {
        ($active, $activeLoc) = ('F', $footer);
        $reply = $footer ? '1' : '';
    } elsif ($c eq 'P') {
        ($active, $count) = ('E', 0);
        $reply = @entries ? '1' : '';
    } elsif ($c eq 'D') {
        $reply = ($count < @entries) ? 'true' : 'false';
    } elsif ($c eq 'C') {
        $activeLoc = $entries[$count++];
    } elsif ($c eq 'B') {
        if ($arg eq '3') {
            $reply = element($time{$active});
        } else {
            my $kind = chop($arg);
            $reply = element($rules{$active . $kind} ? $rules{$active . $kind}[$arg] : undef);
        }
    }
    print STDOUT "\x02" . $reply . "T\x01";
}
exit(0);
