# ScriptHdr.pl - the start of every collection script (Perl).
# The Site Server talks with the script over stdin/stdout:
#  - first it sends one line: <site path> \x07 <charset> \x07 \r\n
#  - a call from the script is \x01\x03\x03\x07 <command> (\x07 <argument>)* \x03 T \x01
#    where <command> is <flag><return type><argument types>;<method name>
#  - each reply is <status> \x07 <message> \x07 <data> \x07\x0B\r\n
#    (data: a table as key\tvalue\t..., a list joined by \x08, or text)
# The API subs return the list (data, status, message); status 0 is success.
binmode(STDIN);
binmode(STDOUT);
$| = 1;

# the server waits until wait.site in its folder (our working directory) is empty
if (open(NN_WAIT, '>', 'wait.site')) { close(NN_WAIT); }

my $nn_first = <STDIN>;
$nn_first = '' unless defined $nn_first;
our ($NN_SITE_PATH, $NN_CHARSET) = split(/\x07/, $nn_first);

sub nn_call {
    my ($command, @args) = @_;
    print STDOUT "\x01\x03\x03\x07" . join("\x07", $command, @args) . "\x03T\x01";
    local $/ = "\x07\x0B\r\n";
    my $reply = <STDIN>;
    return ('1', 'No reply from the Site Server', '') unless defined $reply;
    chomp($reply);
    my ($status, $message, $data) = split(/\x07/, $reply, 3);
    $data = '' unless defined $data;
    return ($status, $message, $data);
}

# the data of a reply as a hash reference (table) or an array reference (list)
sub nn_hash { my %h = split(/\t/, $_[0], -1); return \%h; }
sub nn_list { my @l = split(/\x08/, $_[0], -1); return \@l; }

# (data, status, message) of a call whose data is text, a table or a list
sub nn_text  { my ($s, $m, $d) = nn_call(@_); return ($d, $s, $m); }
sub nn_table { my ($s, $m, $d) = nn_call(@_); return (nn_hash($d), $s, $m); }
sub nn_array { my ($s, $m, $d) = nn_call(@_); return (nn_list($d), $s, $m); }

# the results of the collection routine, one argument each
sub setResult { my @r = @_; nn_call('setResult', @r); }
sub setError  { nn_call('setError', $_[0]); }

# common API of every collector
sub getCollectionProfileInfo { return nn_array('0V0_;getCollectionProfileInfo'); }
sub getDeviceInfo            { return nn_array('0V0_;getDeviceInfo'); }
sub getTimeout               { return nn_text('0I0_;getTimeout'); }
sub setTimeout               { return nn_text('0II_;setTimeout', $_[0]); }
sub getRetries               { return nn_text('0I0_;getRetries'); }
sub setRetries               { return nn_text('0II_;setRetries', $_[0]); }
sub getVendorServerFilesPath { return nn_text('0S0_;getVendorServerFilesPath'); }
sub getScriptFileDir         { return nn_text('0S0_;getScriptFileDir'); }
sub getGeneralInfo           { return nn_text('0S0_;getGeneralInfo'); }
sub API_getProtocolSettings  { return nn_table('0HS_;API_getProtocolSettings', $_[0]); }
sub API_SetHost              { return nn_text('1VS_;API_SetHost', $_[0]); }
sub API_SetPort              { return nn_text('1VI_;API_SetPort', $_[0]); }
sub API_getSiteInfo          { return nn_table('0H0_;API_getSiteInfo'); }
sub API_getAdminUserInfo     { return nn_array('0V0_;API_getAdminUserInfo'); }
sub API_setDeviceVariable    { return nn_text('0IS_,S_;API_setDeviceVariable', $_[0], $_[1]); }
sub API_resetDeviceVariables { return nn_text('000_;API_resetDeviceVariables'); }
sub API_getDeviceVariable    { return nn_text('0SS_;API_getDeviceVariable', $_[0]); }
sub API_get_toolkit_dir                { return nn_text('0S0_;API_get_toolkit_dir'); }
sub API_get_transfer_file_incoming_dir { return nn_text('0S0_;API_get_transfer_file_incoming_dir'); }
sub API_get_transfer_file_outgoing_dir { return nn_text('0S0_;API_get_transfer_file_outgoing_dir'); }
sub API_get_file_sharing_public_dir    { return nn_text('0S0_;API_get_file_sharing_public_dir'); }
sub API_get_file_sharing_private_dir   { return nn_text('0S0_;API_get_file_sharing_private_dir'); }

# ---- protocol API and collection routine follow ----
