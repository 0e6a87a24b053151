declare variable $after external;
<titles>{ for $b in //book[@year > xs:integer($after)] return $b/title }</titles>
