# Prints the factorial of the number given as $0.
        param $0
        call :fact $1
        param :msg
        call :print
        param $1
        call :printi
        param :nl
        call :print
        ret
:fact
        if!= $0 0 :rec
        ret 1
:rec
        - $0 1 $1
        param $1
        call :fact $2
        * $0 $2 $3
        ret $3
.data
:msg
7               # a string is its length, then its characters
"fact = "
:nl
1
"\n"
