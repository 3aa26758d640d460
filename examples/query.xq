(: Names of the items that cost less than 2, cheapest first :)
for $item in doc("items.xml")/items/item
where xs:decimal($item/@price) lt 2
order by xs:decimal($item/@price)
return <cheap name="{$item/@name}" price="{$item/@price}"/>
