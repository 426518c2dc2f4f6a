# ftp.pl - FTP/SFTP API of the collection scripts
sub doDefaultSiteLogin  { return nn_text('1V0_;doDefaultSiteLogin'); }
sub ftpExecuteLogin     { return nn_text('1VS_,S_;ftpExecuteLogin', $_[0], $_[1]); }
# data: the path of a file holding the command's result ('' when there is none)
sub ftpGetCommandResult { return nn_text('1VS_;ftpGetCommandResult', $_[0]); }
sub ftpGetInfo          { return nn_table('0H0_;ftpGetInfo'); }
sub ftpGetLoginParams   { return nn_table('0H0_;ftpGetLoginParams'); }
sub ftpResetSession     { return nn_text('1V0_;resetSession'); }
