# telnet.pl - Telnet API of the collection scripts (SSH when the device's connection is secured)
sub telnetConnect          { return nn_text('1V0_;telnetConnect'); }
sub doDefaultSiteLogin     { return nn_text('1V0_;doDefaultSiteLogin'); }
# data: a reference to the list of result pages
sub telnetGetCommandResult { return nn_array('1VS_;telnetGetCommandResult', $_[0]); }
# arguments: command, EnterReq, MaxPages, NextPageKey, ExitKey, EndIndicator, TimeOut, Prompt,
# AutoWrap, LenWrap, IgnorePrompt (each may be '')
sub telnetGetAdvCommandResult {
    my @a = @_;
    $#a = 10;
    @a = map { defined($_) ? $_ : '' } @a;
    return nn_array('1V' . join(',', ('S_') x 11) . ';telnetGetAdvCommandResult', @a);
}
sub telnetGetInfo          { return nn_table('0H0_;telnetGetInfo'); }
sub telnetGetLoginParams   { return nn_array('0V0_;telnetGetLoginParams'); }
sub telnetGetPrompt        { return nn_text('0S0_;telnetGetPrompt'); }
sub telnetSetPrompt        { return nn_text('0SS_;telnetSetPrompt', $_[0]); }
