<#-- The project's statement productions. -->
